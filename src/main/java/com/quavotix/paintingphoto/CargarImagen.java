package com.quavotix.paintingphoto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State that Editor keeps across recreation with putParcelable/getParcelable. It carries no data
 * yet: Editor declares it but sets nothing on it.
 */
public class CargarImagen implements Parcelable
{
    public CargarImagen()
    {
    }

    protected CargarImagen(Parcel in)
    {
    }

    @Override
    public int describeContents()
    {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
    }

    public static final Creator<CargarImagen> CREATOR = new Creator<CargarImagen>()
    {
        @Override
        public CargarImagen createFromParcel(Parcel in)
        {
            return new CargarImagen(in);
        }

        @Override
        public CargarImagen[] newArray(int size)
        {
            return new CargarImagen[size];
        }
    };
}

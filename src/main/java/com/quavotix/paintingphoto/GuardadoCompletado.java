package com.quavotix.paintingphoto;

/**
 * Callback run by GuardarImagen once a save or share has written the image file.
 */
interface GuardadoCompletado
{
    /**
     * Acción para realizar cuando una imagen esté guardada
     *
     * @param rutaArchivo ubicación de la imagen guardada
     */
    void guardadoCompletado(String rutaArchivo);
}

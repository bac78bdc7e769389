package com.ads.server.toptrendingapps;

/**
 * Clase para definir la recompensa al ver un anuncio incentivado
 */
public interface AuxiliarIncentivado {
    /**
     * Called when the user earns the reward for watching an incentivised ad.
     */
    void recompensa();
}

package com.aldero.api

/**
 * Configuração do anúncio, tirada da resposta do servidor.
 */
class AdConfig(adResponse: AdResponse) {
    val refreshInterval: Int = adResponse.refreshInterval
    val isAdEnabled: Boolean = adResponse.isAdEnabled
    val isVideoEnabled: Boolean = adResponse.isVideoEnabled
}

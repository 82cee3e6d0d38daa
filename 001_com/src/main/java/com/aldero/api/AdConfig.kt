package com.aldero.api

/**
 * Configuração do anúncio, tirada da resposta do servidor.
 */
class AdConfig(val adResponse: AdResponse)

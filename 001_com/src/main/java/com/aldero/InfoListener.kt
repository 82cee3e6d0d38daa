package com.aldero

/**
 * Recebe as informações do anúncio carregado, antes da troca do fundo do html.
 */
interface InfoListener {
    fun onInfoLoaded(name: String?, description: String?, category: String?, trackingUrl: String?, rating: Float,
                     width: Int, height: Int, adTitle: String?, adHtml: String?)
}

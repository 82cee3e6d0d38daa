package com.aldero.api

/**
 * Resposta JSON do servidor de anúncios.
 */
class AdResponse(
        val html: String?,
        val title: String?,
        val creativeId: String?,
        val refreshInterval: Int,
        val baseUrl: String?,
        val clickUrl: String?,
        val isVideoEnabled: Boolean,
        val landingUrl: String?,
        val isAdEnabled: Boolean,
        val trackingUrl: String?,
        val name: String?,
        val description: String?,
        val category: String?,
        val rating: Float)

package com.aldero.api

/**
 * Dados da sessão enviados pelo AdService em todas as requisições.
 */
object AdSession {

    var packageName: String? = null
        private set

    var userId: String? = null
        private set

    fun setPackageName(packageName: String?) {
        this.packageName = packageName
    }

    fun setUserId(userId: String?) {
        this.userId = userId
    }
}

package com.belbenix.unitvpro

import android.app.Application

// Esta classe age como um "gerenciador central" para todo o aplicativo.
class UnitVApp : Application() {

    // 'lateinit' informa ao Kotlin que estas variáveis serão inicializadas mais tarde.
    // As variáveis são declaradas aqui, mas criadas (instanciadas) no onCreate.
    lateinit var dnsManager: DnsManager
    /**
     * Accessing these before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var networkManager: NetworkManager
    lateinit var repository: DataRepository

    // Este método é chamado pelo sistema Android assim que o aplicativo é aberto.
    override fun onCreate() {
        super.onCreate()

        // 1. Guarda a instância estática para que possamos acessar 'instance' de qualquer lugar.
        instance = this

        // 2. Cria os gerenciadores nesta ordem:
        // Primeiro, o DnsManager, pois o NetworkManager depende dele.
        dnsManager = DnsManager(this)
        // The order matters: NetworkManager receives dnsManager, and DataRepository receives both.
        networkManager = NetworkManager(this, dnsManager)

        // Por último, o Repository, que depende do NetworkManager.
        repository = DataRepository(networkManager, dnsManager)
    }

    /**
     * instance is only assigned in onCreate; reading it earlier throws. The private setter keeps
     * other code from replacing it.
     */
    companion object {
        // Padrão de acesso global para a classe de aplicativo.
        lateinit var instance: UnitVApp
            private set
    }
}

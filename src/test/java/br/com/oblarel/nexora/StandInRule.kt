package br.com.oblarel.nexora

import org.junit.rules.ExternalResource
import stubs.AndroidKeyStoreStub
import stubs.RedmaxStandIn

/** Installs the keystore stand-in and starts the Redmax stand-in, with the app pointed at it. */
class StandInRule : ExternalResource() {
    val standIn = RedmaxStandIn(BuildConfig.REDMAX_LOGIN_PATH)

    override fun before() {
        AndroidKeyStoreStub.install()
        System.setProperty("redmax.api.base.url", standIn.start())
    }

    override fun after() {
        standIn.server.shutdown()
        System.clearProperty("redmax.api.base.url")
    }
}

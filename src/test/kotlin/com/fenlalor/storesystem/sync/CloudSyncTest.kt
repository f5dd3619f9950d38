/*
 * Exercises FenlalorCloudClient and SyncCoordinator against the server started by CloudStandIn.
 * The flows covered are registration with email code, the Google redirect, two-device sync,
 * deletions, refused pushes, licence refusal, health checks and SyncWorker. All repositories share
 * one context. device() saves a cloud session, and its username picks the tenant database file
 * that the repositories read and write next, so it must be called before the writes and syncs
 * meant for that device. Syncs run through sync(), which cancels pending background syncs first,
 * so each result belongs to the call the test made.
 */
package com.fenlalor.storesystem.sync

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.fenlalor.storesystem.data.local.LicenseTrialManager
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.CartLine
import com.fenlalor.storesystem.data.model.CustomerItem
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.data.model.UserSessionState
import com.fenlalor.storesystem.data.net.CloudLoginResult
import com.fenlalor.storesystem.data.net.FenlalorCloudClient
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The cloud client and SyncCoordinator against the stand-in server (stubs/cloud). */
@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val client = FenlalorCloudClient()
    private val repo = StoreRepository(context)
    private val erp = StoreErpRepository(context)

    private fun newEmail() = "owner${UUID.randomUUID().toString().take(8)}@shop.test"

    /** A registered, verified and logged-in account. */
    private fun account(): CloudLoginResult = runBlocking {
        val email = newEmail()
        client.register(CloudStandIn.baseUrl, "محل النور", "", email, "0100", "pass123", "pass123")
        client.verifyOtp(CloudStandIn.baseUrl, email, CloudStandIn.printedCode(email))
        client.login(CloudStandIn.baseUrl, email, "pass123")
    }

    /** One device of the account: the username picks its own tenant database file. */
    private fun device(acc: CloudLoginResult, name: String, token: String = acc.token) = SyncCoordinator.saveSession(
        context, UserSessionState(true, true, acc.tenantId, name, acc.displayName, acc.email, acc.role, token, 0.0, CloudStandIn.baseUrl)
    )

    private fun sync(): Boolean {
        // Drops the debounced sync the repository scheduled, so each sync here is the test's own.
        SyncCoordinator.stopForegroundLoop()
        // Returns whether the sync succeeded.
        return runBlocking { SyncCoordinator.syncActiveTenantOnce(context) }
    }

    @After
    fun tearDown() = SyncCoordinator.stopForegroundLoop()

    @Test
    fun accountIsRegisteredVerifiedWithThePrintedCodeAndLoggedIn() = runBlocking<Unit> {
        val base = CloudStandIn.baseUrl
        val email = newEmail()
        val reg = client.register(base, "محل النور", "", email, "0100", "pass123", "pass123")
        // Registration answers not ok but unverified, with a message, while the account waits for
        // its code.
        assertTrue(!reg.ok && reg.unverified && reg.error.isNotBlank())
        assertFalse(client.login(base, email, "pass123").ok)
        // Until the printed code is used, a login fails and a wrong code is rejected.
        assertFalse(client.verifyOtp(base, email, "x").ok)

        val verified = client.verifyOtp(base, email, CloudStandIn.printedCode(email))
        assertTrue(verified.ok && verified.tenantId > 0)
        val login = client.login(base, email, "pass123")
        assertTrue(login.ok)
        assertEquals(verified.tenantId, login.tenantId)
        // A new account is not licence-activated.
        assertFalse(login.licenseActivated)
        assertTrue(client.checkAuthMe(base, login.token).optBoolean("ok"))
        assertFalse(client.login(base, email, "wrong").ok)
    }

    @Test
    fun googleSignInStandInRedirectsToTheAppWithItsOwnAccount() = runBlocking<Unit> {
        // Redirects are not followed, because the Location header is what the test needs, and the
        // app scheme could not be opened anyway.
        val conn = URL(CloudStandIn.baseUrl + "/desktop_google.php?platform=android").openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        assertEquals(302, conn.responseCode)
        val location = Uri.parse(conn.getHeaderField("Location"))
        // Only the scheme and host are compared, so the payload query can vary.
        assertEquals("fenlalor://auth", "${location.scheme}://${location.host}")
        // The client decodes the redirect payload into a login result with its own account and
        // token.
        val res = client.parseGoogleAuthPayload(location.getQueryParameter("payload")!!)
        assertTrue(res.ok && res.tenantId > 0)
        assertTrue(client.checkAuthMe(CloudStandIn.baseUrl, res.token).optBoolean("ok"))
    }

    @Test
    fun productSaleAndCustomerSavedOnOneDeviceReachTheOther() {
        val acc = account()
        // The counter device stores five units, a customer and a sale of two units, then pushes
        // them.
        device(acc, "counter")
        repo.saveProduct(ProductItem(name = "شاحن سريع", barcode = "880011", buyPrice = 60.0, sellPrice = 100.0, quantity = 5.0))
        erp.saveCustomer(CustomerItem(name = "منى", phone = "0111"))
        repo.completeSale(listOf(CartLine(repo.findProductByBarcode("880011")!!, quantity = 2.0)), 0.0, "كاش", 200.0, null).getOrThrow()
        assertTrue(sync())

        device(acc, "tablet")
        // The tablet's database file is still empty before its sync, so what follows must come
        // from the server.
        assertNull(repo.findProductByBarcode("880011"))
        assertTrue(sync())
        // 5 − 2 = 3 units, pulled with the sale and its line.
        assertEquals(3.0, repo.findProductByBarcode("880011")!!.quantity, 0.001)
        assertEquals(listOf("منى"), erp.getCustomers().map { it.name })
        val sale = repo.getSales().single()
        assertEquals(200.0, sale.total, 0.001)
        assertEquals("شاحن سريع", repo.getSaleDetails(sale.id).single().productName)
    }

    @Test
    fun deletionAndClearedTableReachTheOtherDevice() {
        val acc = account()
        device(acc, "counter")
        repo.saveProduct(ProductItem(name = "كابل", barcode = "990022", quantity = 4.0))
        erp.saveCustomer(CustomerItem(name = "سامي"))
        assertTrue(sync())
        device(acc, "tablet")
        assertTrue(sync())
        assertNotNull(repo.findProductByBarcode("990022"))
        assertEquals(1, erp.getCustomers().size)

        device(acc, "counter")
        // A soft delete of the product and a clear of the whole customers table; both have to
        // reach the tablet on its next sync.
        repo.deleteRecordSoft("products", repo.findProductByBarcode("990022")!!.id)
        repo.clearTableAll("customers", "customers")
        assertTrue(sync())
        device(acc, "tablet")
        assertTrue(sync())
        assertNull(repo.findProductByBarcode("990022"))
        assertTrue(erp.getCustomers().isEmpty())
    }

    @Test
    fun aRefusedPushKeepsTheRowsQueuedForTheNextSync() {
        val acc = account()
        // The stale token makes the server refuse the push. The sync then reports failure, sets
        // the error state and leaves the one new product dirty.
        device(acc, "counter", token = "stale-token")
        repo.saveProduct(ProductItem(name = "جراب", barcode = "770033"))
        assertFalse(sync())
        assertTrue(SyncCoordinator.syncState.value.isError)
        assertEquals(1, repo.dirtyCount())

        device(acc, "counter")
        // The same database with the valid token pushes the queued row, so nothing stays dirty.
        assertTrue(sync())
        assertEquals(0, repo.dirtyCount())
    }

    @Test
    fun serialActivationIsRefusedAndTheTrialStaysAsItWas() = runBlocking<Unit> {
        val before = LicenseTrialManager.evaluate(context)
        val acc = account()
        // The serial is sent with this device's hardware id and is refused with a non-empty
        // message.
        val res = client.verifyLicense(CloudStandIn.baseUrl, acc.username, "ABCD-1234-EFGH-5678", before.deviceHwid, acc.token)
        assertFalse(res.ok)
        assertTrue(res.message.isNotBlank())
        // A sync asks for the account's licence too while the device is unlicensed.
        device(acc, "counter")
        assertTrue(sync())

        val after = LicenseTrialManager.evaluate(context)
        assertFalse(after.isLicensed)
        assertTrue(after.isTrialActive)
        // Neither the refusal nor the sync moves the trial's end, and the device stays on its
        // trial, unlicensed.
        assertEquals(before.trialEndMs, after.trialEndMs)
    }

    @Test
    fun checkConnectionAndHealthShowTheStandInsAnswers() = runBlocking<Unit> {
        val acc = account()
        device(acc, "counter")
        assertTrue(SyncCoordinator.pingServer(context))
        assertTrue(SyncCoordinator.diagnoseSyncConnection(context).contains("جاهزة (حساب #${acc.tenantId})"))
        val health = SyncCoordinator.checkServerHealth(context)
        assertTrue(health.ok)
        // Health lists exactly these four services, in this order.
        assertEquals(listOf("api", "auth", "sync", "license"), health.services.map { it.key })
        // The checked value is also published on serverHealth.
        assertEquals(health, SyncCoordinator.serverHealth.value)

        device(acc, "counter", token = "stale-token")
        // With a bad token, the diagnosis reports an authentication problem instead of the ready
        // text.
        assertTrue(SyncCoordinator.diagnoseSyncConnection(context).contains("مشكلة مصادقة"))
    }

    @Test
    fun syncWorkerRunsASync() = runBlocking<Unit> {
        device(account(), "counter")
        repo.saveProduct(ProductItem(name = "سماعة", barcode = "660044"))
        // Pending syncs are cancelled, so the worker's own sync is the one that clears the dirty
        // row.
        SyncCoordinator.stopForegroundLoop()
        val exec = Executors.newSingleThreadExecutor()
        // Worker parameters built by hand on a single-thread executor. The progress and foreground
        // updaters throw if called, so doWork must not use them.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, exec,
            WorkManagerTaskExecutor(exec), WorkerFactory.getDefaultWorkerFactory(), { _, _, _ -> error("unused") }, { _, _, _ -> error("unused") }
        )
        // The worker has to report success and leave no dirty rows.
        assertEquals(ListenableWorker.Result.success(), SyncWorker(context, params).doWork())
        assertEquals(0, repo.dirtyCount())
        // The executor is shut down so its thread does not outlive the test.
        exec.shutdown()
    }
}

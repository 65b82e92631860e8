/*
 * Tests each method that MainActivity answers on the channel by playing the Dart side through a
 * new Dart helper per test instance, so each test gets its own launched activity. Replies that
 * come straight from the handler are read as soon as llamar returns, while replies that a
 * background thread posts go through dart.esperar, which idles the main looper. System screens
 * started for a result are taken from the shadow activity and answered with receiveResult, after
 * the package manager shadow has been changed to match what the user did. Install results are sent
 * with terminarSesion and show up in dart.avisos once the main looper idles.
 */
package mx.cyrera.cyrera_apps

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

  /**
   * Launches MainActivity from the app's launch intent and starts recording every call that
   * Android sends to Dart on the channel.
   */
  private val dart = Dart()
  /**
   * The shadow lets tests install and remove packages and switch the install permission that the
   * activity reads.
   */
  private val pm = shadowOf(dart.app.packageManager)

  /**
   * Registers a package with a version, 1 by default. Signing info with one signature is added
   * only when firma is given.
   */
  private fun instalado(paquete: String, version: Long = 1, firma: ByteArray? = null) =
    pm.installPackage(PackageInfo().apply {
      packageName = paquete
      longVersionCode = version
      if (firma != null) signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(firma))) }
    })

  /**
   * The valor of carpetaDescargas is read at once, so that reply comes synchronously. The folder
   * must already exist for callers that write files into it.
   */
  private fun apk(nombre: String) = File(dart.llamar("carpetaDescargas").valor as String, nombre)

  @Test
  fun arrancaYPublicaElCanal() {
    val lanzar = dart.app.packageManager.getLaunchIntentForPackage("mx.cyrera.cyrera_apps")!!
    assertEquals(MainActivity::class.java.name, lanzar.component!!.className)
    assertTrue(MainActivity.canal != null && dart.llamar("puedeInstalar").valor is Boolean)
  }

  @Test
  fun puedeInstalar() {
    pm.setCanRequestPackageInstalls(false)
    assertEquals(false, dart.llamar("puedeInstalar").valor)
    pm.setCanRequestPackageInstalls(true)
    assertEquals(true, dart.llamar("puedeInstalar").valor)
  }

  @Test
  fun pedirPermisoInstalarEsperaAlVolverDeAjustes() {
    pm.setCanRequestPackageInstalls(false)
    val respuesta = dart.llamar("pedirPermisoInstalar")
    // Reading nextStartedActivityForResult consumes the recorded start, so the same screen can't
    // be taken twice.
    val pantalla = shadowOf(dart.actividad).nextStartedActivityForResult.intent
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, pantalla.action)
    assertEquals("package:mx.cyrera.cyrera_apps", pantalla.dataString)
    assertTrue(!respuesta.llego)
    pm.setCanRequestPackageInstalls(true)
    // Result code 0 is RESULT_CANCELED, yet the reply is true, so the answer follows the
    // permission that was switched on just before, not the result code.
    shadowOf(dart.actividad).receiveResult(pantalla, 0, null)
    assertEquals(true, respuesta.valor)
  }

  @Test
  fun sha256DeUnArchivoONull() {
    val archivo = apk("abc").apply { writeText("abc") }
    val respuesta = dart.llamar("sha256", "ruta" to archivo.path)
    // The file is read off the main thread, which stays free until the reply comes back.
    assertFalse(respuesta.llego)
    // The expected digest is 64 lowercase hex characters.
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", dart.esperar(respuesta).valor)
    // A missing file answers null without esperar, so that reply comes synchronously.
    assertNull(dart.llamar("sha256", "ruta" to apk("no.esta").path).valor)
  }

  @Test
  fun huellaInstaladaONull() {
    instalado("x.y", firma = byteArrayOf(1, 2, 3))
    // The fingerprint comes back as uppercase hex pairs joined by colons.
    val huella = dart.llamar("huellaInstalada", "paquete" to "x.y").valor as String
    assertEquals("03:90:58:C6:F2:C0:CB:49:2C:53:3B:0A:4D:14:EF:77:CC:0F:78:AB:CC:CE:D5:28:7D:84:A1:A2:01:1C:FB:81", huella)
    assertNull(dart.llamar("huellaInstalada", "paquete" to "no.existe").valor)
  }

  @Test
  fun abrirUnaAppConLanzadorONo() {
    assertEquals(true, dart.llamar("abrir", "paquete" to "mx.cyrera.cyrera_apps").valor)
    // The start of this app's own launcher activity is recorded on the application and consumed
    // here.
    assertEquals(MainActivity::class.java.name, shadowOf(dart.app).nextStartedActivity.component!!.className)
    instalado("sin.lanzador")
    // A package with no launcher activity answers false, not an error.
    assertEquals(false, dart.llamar("abrir", "paquete" to "sin.lanzador").valor)
  }

  @Test
  fun carpetaDescargasCreaApks() {
    val carpeta = File(dart.llamar("carpetaDescargas").valor as String)
    // The folder is apks under the app's external files directory, and the call creates it.
    assertEquals(File(dart.app.getExternalFilesDir(null), "apks"), carpeta)
    assertTrue(carpeta.isDirectory)
  }

  @Test
  fun instalarDaLaSesionYElResultadoLlegaADart() {
    val archivo = apk("a.apk").apply { writeText("apk") }
    // paquete travels with the session and comes back in the notice.
    val respuesta = dart.llamar("instalar", "ruta" to archivo.path, "paquete" to "x.y")
    // The copy into the session runs off the main thread, which stays free until the reply comes back.
    assertFalse(respuesta.llego)
    val sesion = dart.esperar(respuesta).valor as Int
    dart.terminarSesion(sesion, PackageInstaller.STATUS_SUCCESS)
    // The status broadcast is delivered on the main looper, so it must idle before avisos is read.
    shadowOf(Looper.getMainLooper()).idle()
    val aviso = dart.avisos.last()
    assertEquals("instalacion", aviso.method)
    // Success maps to estado "ok" with an empty codigo and an empty mensaje.
    assertEquals(mapOf("sesion" to sesion, "paquete" to "x.y", "estado" to "ok", "codigo" to "", "mensaje" to ""),
      aviso.arguments)
  }

  @Test
  fun instalarSinArchivoOPorElInstaladorClasico() {
    // Respuesta formats errors as "code: message". A missing file fails synchronously with
    // no_existe.
    assertEquals("no_existe: El archivo ya no está.", dart.llamar("instalar", "ruta" to apk("b.apk").path).error)
    // A folder can't be read into a session, so the system installer opens it through FileProvider.
    val carpeta = apk("c.apk").apply { mkdirs() }
    // -1 means no session was made, and the installer screen was opened instead.
    assertEquals(-1, dart.esperar(dart.llamar("instalar", "ruta" to carpeta.path)).valor)
    val instalador = shadowOf(dart.app).nextStartedActivity
    // The authority is the package name plus ".archivos", and the file sits under apks.
    assertEquals("content://mx.cyrera.cyrera_apps.archivos/apks/c.apk", instalador.dataString)
  }

  @Test
  fun desinstalarEsperaAlDialogo() {
    instalado("x.y")
    val respuesta = dart.llamar("desinstalar", "paquete" to "x.y")
    val dialogo = shadowOf(dart.actividad).nextStartedActivityForResult.intent
    assertEquals(Intent.ACTION_DELETE to "package:x.y", dialogo.action to dialogo.dataString)
    // The package is removed before the result comes back, so the true reply reflects that it is
    // gone, even with result code 0.
    pm.removePackage("x.y")
    shadowOf(dart.actividad).receiveResult(dialogo, 0, null)
    assertEquals(true, respuesta.valor)
    // A package that isn't installed answers true at once and opens no dialog, as the null check
    // below shows.
    assertEquals(true, dart.llamar("desinstalar", "paquete" to "no.existe").valor)
    assertNull(shadowOf(dart.actividad).nextStartedActivityForResult)
  }

  @Test
  fun abrirUrlONada() {
    assertEquals(true, dart.llamar("abrirUrl", "url" to "https://example.com").valor)
    assertEquals("https://example.com", shadowOf(dart.app).nextStartedActivity.dataString)
    // With checkActivities on, starting an intent that no activity resolves throws, and abrirUrl
    // then answers false.
    shadowOf(dart.app).checkActivities(true)
    assertEquals(false, dart.llamar("abrirUrl", "url" to "https://example.com").valor)
  }

  @Test
  fun versionesInstaladas() {
    instalado("x.y", 5)
    // Unknown and empty names both map to -1, and versions come back as Long.
    assertEquals(mapOf("x.y" to 5L, "no.existe" to -1L, "" to -1L),
      dart.llamar("versionesInstaladas", "paquetes" to listOf("x.y", "no.existe", "")).valor)
  }

  @Test
  fun metodoDesconocido() {
    assertTrue(dart.llamar("otro").noImplementado)
  }

  @Test
  fun elCanalQuedaConLaActividadMasNueva() {
    // A second activity now exists while the first is still alive. Destroying the older one must
    // leave the channel with the newer one.
    val nueva = Dart()
    dart.controlador.destroy()
    MainActivity.avisarFlutter(mapOf("estado" to "ok"))
    assertEquals(1, nueva.avisos.size)
    nueva.controlador.destroy()
    // Once the newest activity is destroyed, the static channel is cleared.
    assertNull(MainActivity.canal)
  }
}

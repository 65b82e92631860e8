/*
 * Checks how the final status of an install session becomes the "instalacion" notice that Dart
 * receives. Each test instance writes a file and calls instalar while it is being built, then
 * waits for the session id. aviso sends a status for that session as the system installer would,
 * idles the main looper so the receiver runs, and returns the notice's arguments.
 */
package mx.cyrera.cyrera_apps

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResultadoInstalacionTest {

  private val dart = Dart()
  /**
   * The initializer uses dart, so it must stay below it.
   */
  private val sesion = File(dart.llamar("carpetaDescargas").valor as String, "a.apk")
    .apply { writeText("apk") }
    .let { dart.esperar(dart.llamar("instalar", "ruta" to it.path, "paquete" to "x.y")).valor as Int }

  /** The status of the session as the system installer sends it, and what Dart got. */
  private fun aviso(estado: Int, mensaje: String = "", confirmar: Intent? = null): Map<*, *> {
    dart.terminarSesion(sesion, estado, mensaje, confirmar)
    shadowOf(Looper.getMainLooper()).idle()
    return dart.avisos.last().arguments as Map<*, *>
  }

  @Test
  fun cadaEstadoDaSuEstadoYCodigo() {
    // Each case is a status, a message and the expected (estado, codigo) pair. CONFLICT and
    // INCOMPATIBLE split on the message text: a downgrade message gives version and an empty one
    // gives firma under CONFLICT, and the update-incompatible message gives firma under
    // INCOMPATIBLE.
    val casos = listOf(
      Triple(PackageInstaller.STATUS_FAILURE_ABORTED, "", "cancelado" to "cancelado"),
      Triple(PackageInstaller.STATUS_FAILURE_BLOCKED, "", "error" to "bloqueado"),
      Triple(PackageInstaller.STATUS_FAILURE_CONFLICT, "INSTALL_FAILED_VERSION_DOWNGRADE", "error" to "version"),
      Triple(PackageInstaller.STATUS_FAILURE_CONFLICT, "", "error" to "firma"),
      Triple(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE", "error" to "firma"),
      Triple(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, "", "error" to "incompatible"),
      Triple(PackageInstaller.STATUS_FAILURE_STORAGE, "", "error" to "espacio"),
      Triple(PackageInstaller.STATUS_FAILURE_INVALID, "", "error" to "danado"),
      Triple(PackageInstaller.STATUS_FAILURE, "x", "error" to "otro"),
    )
    for ((estado, mensaje, esperado) in casos) {
      val datos = aviso(estado, mensaje)
      // The assertion message names the status and message of any case that fails.
      assertEquals("$estado $mensaje", esperado, datos["estado"] to datos["codigo"])
      // The installer's message reaches Dart unchanged.
      assertEquals(mensaje, datos["mensaje"])
    }
  }

  @Test
  fun confirmarAbreLaPantallaDelSistema() {
    val pantalla = Intent("android.content.pm.action.CONFIRM_INSTALL")
    // Pending user action with a confirm screen gives only three keys, with no codigo or mensaje.
    assertEquals(mapOf("sesion" to sesion, "paquete" to "x.y", "estado" to "confirmar"),
      aviso(PackageInstaller.STATUS_PENDING_USER_ACTION, confirmar = pantalla))
    val abierta = shadowOf(dart.app).nextStartedActivity
    assertEquals(pantalla.action, abierta.action)
    // Masking leaves only the NEW_TASK bit, which must be set on the opened screen.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, abierta.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    // Without a confirm screen, the same status falls through to error and otro.
    assertEquals("error" to "otro", aviso(PackageInstaller.STATUS_PENDING_USER_ACTION).let { it["estado"] to it["codigo"] })
  }
}

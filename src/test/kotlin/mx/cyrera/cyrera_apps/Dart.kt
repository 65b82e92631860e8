package mx.cyrera.cyrera_apps

import android.content.pm.PackageInstaller
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

const val CANAL = "mx.cyrera.cyrera_apps/instalador"

/** What the Android side answered to one call. */
class Respuesta : MethodChannel.Result {
  var llego = false
  var valor: Any? = null
  var error: String? = null
  var noImplementado = false

  override fun success(result: Any?) { llego = true; valor = result }
  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
    llego = true; error = "$errorCode: $errorMessage"
  }
  override fun notImplemented() { llego = true; noImplementado = true }
  override fun toString() = when {
    !llego -> "(sin respuesta todavía)"
    noImplementado -> "no implementado"
    error != null -> "error $error"
    else -> "$valor"
  }
}

/**
 * The Dart side of the app, for the tests and the example: Android's launcher starts the activity
 * that the app's launch intent names, and the Dart side calls it and listens on the channel.
 */
class Dart {
  val app = RuntimeEnvironment.getApplication()
  val controlador: ActivityController<MainActivity>
  val actividad: MainActivity get() = controlador.get()
  val avisos = mutableListOf<MethodCall>()

  init {
    val lanzar = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val clase = Class.forName(lanzar.component!!.className) as Class<MainActivity>
    controlador = Robolectric.buildActivity(clase, lanzar).setup()
    actividad.flutterEngine!!.dartExecutor.binaryMessenger.listenOnDart(CANAL) { avisos += it }
  }

  fun llamar(metodo: String, vararg argumentos: Pair<String, Any?>): Respuesta {
    val respuesta = Respuesta()
    actividad.flutterEngine!!.dartExecutor.binaryMessenger
      .sendFromDart(CANAL, MethodCall(metodo, mapOf(*argumentos)), respuesta)
    return respuesta
  }

  /** Runs the main looper until the reply that a background thread posts to it comes in. */
  fun esperar(respuesta: Respuesta): Respuesta {
    val hasta = System.currentTimeMillis() + 60_000
    while (!respuesta.llego && System.currentTimeMillis() < hasta) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    return respuesta
  }

  /** The system installer ends a committed session: its status goes to the session's PendingIntent. */
  fun terminarSesion(sesion: Int, estado: Int, mensaje: String = "", confirmar: Intent? = null) {
    val intencion = Intent(app, ResultadoInstalacion::class.java)
      .setAction(MainActivity.ACCION_RESULTADO).setPackage(app.packageName)
    PendingIntent.getBroadcast(app, sesion, intencion, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
      .send(app, 0, Intent()
        .putExtra(PackageInstaller.EXTRA_SESSION_ID, sesion)
        .putExtra(PackageInstaller.EXTRA_STATUS, estado)
        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, mensaje)
        .putExtra(Intent.EXTRA_INTENT, confirmar))
  }
}

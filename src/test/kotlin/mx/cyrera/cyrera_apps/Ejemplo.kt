package mx.cyrera.cyrera_apps

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * The start, not a test: Android's launcher opens MainActivity under Robolectric, and each line of
 * standard input plays the Dart side or the host (see README.md).
 */
fun main() {
  // Robolectric leaves threads behind, so the start ends the process itself.
  exitProcess(if (JUnitCore.runClasses(Ejemplo::class.java).wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Ejemplo {

  @Test
  fun ejecutar() {
    val dart = Dart()
    val pm = shadowOf(dart.app.packageManager)
    var avisados = 0
    val esperando = mutableListOf<Pair<String, Respuesta>>()
    println("Canal $CANAL listo. Una línea por llamada: metodo clave=valor ...")
    System.`in`.bufferedReader().forEachLine { linea ->
      val partes = linea.trim().split(" ").filter { it.isNotEmpty() }
      if (partes.isEmpty()) return@forEachLine
      val argumentos = partes.drop(1).associate {
        val (clave, valor) = (it.split("=", limit = 2) + "").take(2)
        clave to if (clave == "paquetes") valor.split(",") else valor
      }
      when (partes[0]) {
        // The user returns from the system screen that the app opened for a result.
        "volver" -> {
          val pantalla = shadowOf(dart.actividad).nextStartedActivityForResult?.intent
          if (pantalla == null) {
            println("No hay pantalla del sistema abierta.")
          } else {
            val actuo = argumentos.containsKey("si")
            if (actuo && pantalla.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
              pm.setCanRequestPackageInstalls(true)
            }
            if (actuo && pantalla.action == Intent.ACTION_DELETE) {
              pm.removePackage(pantalla.data!!.schemeSpecificPart)
            }
            shadowOf(dart.actividad)
              .receiveResult(pantalla, if (actuo) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
          }
        }
        // The system installer ends a committed session: instalador sesion=1 estado=0 mensaje=...
        "instalador" -> dart.terminarSesion(
          argumentos["sesion"].toString().toInt(),
          argumentos["estado"].toString().toInt(),
          argumentos["mensaje"]?.toString() ?: ""
        )
        else -> {
          val pantalla = shadowOf(dart.actividad).peekNextStartedActivityForResult()
          val respuesta = dart.llamar(partes[0], *argumentos.toList().toTypedArray())
          // A reply that no system screen opened by this call holds back comes from a background thread.
          if (shadowOf(dart.actividad).peekNextStartedActivityForResult() === pantalla) dart.esperar(respuesta)
          println("${partes[0]} -> $respuesta")
          if (!respuesta.llego) esperando += partes[0] to respuesta
        }
      }
      shadowOf(Looper.getMainLooper()).idle()
      for ((metodo, respuesta) in esperando.filter { it.second.llego }) println("$metodo -> $respuesta")
      esperando.removeAll { it.second.llego }
      for (aviso in dart.avisos.drop(avisados)) println("aviso ${aviso.method} ${aviso.arguments}")
      avisados = dart.avisos.size
      shadowOf(dart.app).nextStartedActivity?.let { println("pantalla abierta: $it") }
    }
  }
}

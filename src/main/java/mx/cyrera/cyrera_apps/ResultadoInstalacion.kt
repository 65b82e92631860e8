/*
 * Turns each install-status broadcast into one map sent to Dart with sesion, paquete and estado,
 * plus codigo and mensaje in every case except a successful "confirmar". Status constants map to
 * short labels, and conflict and incompatibility failures are split further by searching the
 * system message text. Delivery depends on MainActivity.canal, so with no live activity the notice
 * is lost.
 */
package mx.cyrera.cyrera_apps

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

// Recibe el resultado de PackageInstaller.Session.commit y lo reenvía a
// Flutter por MainActivity.avisarFlutter como instalacion(mapa). Si el sistema
// pide confirmación del usuario, se abre su diálogo y se avisa "confirmar".
class ResultadoInstalacion : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    // A broadcast without a status counts as failure and ends in the else branch as "otro", unless
    // its message names UPDATE_INCOMPATIBLE.
    val estado = intent.getIntExtra(
      PackageInstaller.EXTRA_STATUS,
      PackageInstaller.STATUS_FAILURE
    )
    val sesion = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
    val paquete = intent.getStringExtra("paquete") ?: ""
    val mensaje = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""

    // If a pending-action status carries no intent, execution falls through to the mapping below
    // and is reported as an error.
    if (estado == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      val confirmar: Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
      } else {
        @Suppress("DEPRECATION")
        intent.getParcelableExtra(Intent.EXTRA_INTENT)
      }
      if (confirmar != null) {
        // NEW_TASK is needed because the activity is started from a receiver context, not from an
        // activity.
        confirmar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
          context.startActivity(confirmar)
          // After the user answers the dialog, the session sends a further status broadcast to
          // this receiver with the final outcome.
          MainActivity.avisarFlutter(
            mapOf("sesion" to sesion, "paquete" to paquete, "estado" to "confirmar")
          )
          return
        } catch (e: Exception) {
          MainActivity.avisarFlutter(
            mapOf(
              "sesion" to sesion,
              "paquete" to paquete,
              "estado" to "error",
              "codigo" to "confirmar",
              "mensaje" to (e.message ?: "")
            )
          )
          return
        }
      }
    }

    val (tipo, codigo) = when (estado) {
      PackageInstaller.STATUS_SUCCESS ->
        "ok" to ""
      PackageInstaller.STATUS_FAILURE_ABORTED ->
        "cancelado" to "cancelado"
      PackageInstaller.STATUS_FAILURE_BLOCKED ->
        "error" to "bloqueado"
      PackageInstaller.STATUS_FAILURE_CONFLICT ->
        "error" to if (mensaje.contains("DOWNGRADE", true)) "version" else "firma"
      PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
        "error" to if (mensaje.contains("UPDATE_INCOMPATIBLE", true) ||
          mensaje.contains("signatures", true)) "firma" else "incompatible"
      PackageInstaller.STATUS_FAILURE_STORAGE ->
        "error" to "espacio"
      PackageInstaller.STATUS_FAILURE_INVALID ->
        "error" to "danado"
      else ->
        "error" to if (mensaje.contains("UPDATE_INCOMPATIBLE", true)) "firma" else "otro"
    }
    MainActivity.avisarFlutter(
      mapOf(
        "sesion" to sesion,
        "paquete" to paquete,
        "estado" to tipo,
        "codigo" to codigo,
        "mensaje" to mensaje,
      )
    )
  }
}

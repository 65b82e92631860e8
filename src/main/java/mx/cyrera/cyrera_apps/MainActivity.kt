/*
 * Connects a Flutter app to Android's package manager over one method channel. Through it Dart can
 * check and request install permission, hash downloaded APKs, install or uninstall them, open apps
 * or URLs, and read installed versions and signing fingerprints. Calls that wait on a system
 * screen store their MethodChannel.Result in a field, and onActivityResult answers it later. A
 * session install replies at once with the session id, and the final outcome comes later through
 * ResultadoInstalacion, which reaches Dart through the static canal. configureFlutterEngine must
 * run first, because it creates and publishes that channel.
 */
package mx.cyrera.cyrera_apps

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

class MainActivity : FlutterActivity() {

  /**
   * The Dart side must open its MethodChannel under exactly this name, or no call reaches the
   * handler.
   */
  private val CANAL = "mx.cyrera.cyrera_apps/instalador"
  /**
   * Request codes let onActivityResult tell the permission screen from the uninstall dialog, so
   * the two values must differ.
   */
  private val PIDE_PERMISO = 7301
  private val PIDE_BORRAR = 7302
  /**
   * Reply for pedirPermisoInstalar, held while the settings screen is open and cleared once
   * onActivityResult answers it.
   */
  private var pendiente: MethodChannel.Result? = null
  /**
   * The package name is stored with the reply so onActivityResult can check whether that package
   * is gone.
   */
  private var pendienteBorrar: Pair<String, MethodChannel.Result>? = null
  /**
   * Records which channel this instance published, so onDestroy can tell whether the static canal
   * still belongs to it.
   */
  private var miCanal: MethodChannel? = null

  companion object {
    /**
     * Action set on the broadcast intent built in instalarConSesion, so the status comes back to
     * ResultadoInstalacion.
     */
    const val ACCION_RESULTADO = "mx.cyrera.cyrera_apps.RESULTADO_INSTALACION"

    // Canal vivo con Flutter; ResultadoInstalacion lo usa para avisar el
    // resultado de las instalaciones.
    var canal: MethodChannel? = null

    /**
     * When no activity has bound a channel, canal is null and the notice is dropped.
     */
    fun avisarFlutter(datos: Map<String, Any?>) {
      canal?.invokeMethod("instalacion", datos)
    }
  }

  override fun configureFlutterEngine(engine: FlutterEngine) {
    super.configureFlutterEngine(engine)
    val ch = MethodChannel(engine.dartExecutor.binaryMessenger, CANAL)
    // Published statically because ResultadoInstalacion runs without any reference to this
    // activity.
    canal = ch
    miCanal = ch
    ch.setMethodCallHandler { llamada, resultado ->
      when (llamada.method) {
        "puedeInstalar" -> resultado.success(
          Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            packageManager.canRequestPackageInstalls()
        )

        "pedirPermisoInstalar" -> {
          // Below API 26 there is no per-app permission screen, so the reply is true at once. From
          // 26 on, the reply waits until the user leaves the settings screen.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pendiente = resultado
            startActivityForResult(
              Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName")
              ),
              PIDE_PERMISO
            )
          } else {
            resultado.success(true)
          }
        }

        // Huella digital SHA-256 de un archivo en disco, en minúsculas.
        "sha256" -> {
          // A missing ruta becomes "", which File treats as nonexistent, so the caller gets null
          // rather than an error.
          val ruta = llamada.argument<String>("ruta") ?: ""
          val archivo = File(ruta)
          if (!archivo.exists()) {
            resultado.success(null)
          } else {
            // A large APK takes long to read, so it is hashed off the main thread and the reply
            // goes back on it.
            Thread {
              try {
                val digest = MessageDigest.getInstance("SHA-256")
                FileInputStream(archivo).use { entrada ->
                  val buffer = ByteArray(65536)
                  // The file is read in 64 KiB blocks, so a large APK is never loaded whole. The
                  // loop ends when read returns -1 at end of file.
                  var leidos = entrada.read(buffer)
                  while (leidos > 0) {
                    digest.update(buffer, 0, leidos)
                    leidos = entrada.read(buffer)
                  }
                }
                // Each byte becomes two lowercase hex digits (byte 0x0A gives "0a"), so a full
                // digest is 64 characters long.
                val hex = digest.digest().joinToString("") { "%02x".format(it) }
                runOnUiThread { resultado.success(hex) }
              } catch (e: Exception) {
                runOnUiThread { resultado.error("sha256", e.message, null) }
              }
            }.start()
          }
        }

        // Huella de la app instalada en el equipo (SHA-256 en mayúsculas
        // separadas por ":"); se entrega la primera de la lista.
        "huellaInstalada" -> {
          val nombre = llamada.argument<String>("paquete") ?: ""
          // huellasDe returns null for an empty name, a missing package or any lookup failure, and
          // Dart receives that null unchanged.
          val huellas = huellasDe(nombre)
          resultado.success(huellas?.firstOrNull())
        }

        // Abre la app instalada; false si no tiene actividad de inicio.
        "abrir" -> {
          val nombre = llamada.argument<String>("paquete") ?: ""
          val lanzar = packageManager.getLaunchIntentForPackage(nombre)
          if (lanzar != null) {
            startActivity(lanzar)
            resultado.success(true)
          } else {
            resultado.success(false)
          }
        }

        // Carpeta de descargas propia de la app, donde se guardan los APK.
        "carpetaDescargas" -> {
          // If getExternalFilesDir returns null because external storage is unavailable, the
          // folder is created under the internal cacheDir instead.
          val carpeta = File(getExternalFilesDir(null) ?: cacheDir, "apks")
          if (!carpeta.exists()) carpeta.mkdirs()
          resultado.success(carpeta.absolutePath)
        }

        // Instalación por sesión; devuelve el id de la sesión. El resultado
        // vuelve por el receiver que avisa a Flutter.
        "instalar" -> {
          val ruta = llamada.argument<String>("ruta") ?: ""
          val paquete = llamada.argument<String>("paquete") ?: ""
          val archivo = File(ruta)
          if (!archivo.exists()) {
            resultado.error("no_existe", "El archivo ya no está.", null)
          } else {
            // Copying a large APK into the session takes long, so it runs off the main thread;
            // the reply and the fallback go back on it.
            Thread {
              try {
                // If the session path throws, the code falls back to the system installer screen
                // and replies -1 instead of a session id. No status broadcast follows for that
                // attempt.
                val sesion = instalarConSesion(archivo, paquete)
                runOnUiThread { resultado.success(sesion) }
              } catch (e: Exception) {
                // Respaldo por la intención clásica.
                runOnUiThread {
                  try {
                    abrirInstaladorClasico(archivo)
                    resultado.success(-1)
                  } catch (e2: Exception) {
                    // Reports the fallback's message, or the session's message when the fallback
                    // has none.
                    resultado.error("instalar", e2.message ?: e.message, null)
                  }
                }
              }
            }.start()
          }
        }

        // Desinstalación por el diálogo del sistema. El resultado se sabe por
        // si el paquete sigue instalado.
        "desinstalar" -> {
          val nombre = llamada.argument<String>("paquete") ?: ""
          // versionDe returns -1 for a package that is not installed, so removing one reports
          // success without opening a dialog.
          if (nombre.isEmpty() || versionDe(nombre) < 0L) {
            // No estaba instalado (o no hay nombre): nada que borrar.
            resultado.success(true)
          } else {
            pendienteBorrar = nombre to resultado
            startActivityForResult(
              Intent(Intent.ACTION_DELETE, Uri.parse("package:$nombre")),
              PIDE_BORRAR
            )
          }
        }

        // Abre una URL en el navegador del sistema.
        "abrirUrl" -> {
          val url = llamada.argument<String>("url") ?: ""
          try {
            // If no app can handle the URL, startActivity throws and the reply is false instead of
            // an error.
            startActivity(
              Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            resultado.success(true)
          } catch (e: Exception) {
            resultado.success(false)
          }
        }

        // Versiones instaladas de varios paquetes; -1 si falta o no tiene nombre.
        "versionesInstaladas" -> {
          val paquetes = llamada.argument<List<String>>("paquetes") ?: emptyList()
          // Duplicate names in the list collapse into a single entry.
          val mapa = linkedMapOf<String, Long>()
          for (paquete in paquetes) {
            // Example: for ["x.y", ""], x.y gets its installed version code (or -1 if absent) and
            // "" gets -1.
            mapa[paquete] = versionDe(paquete)
          }
          resultado.success(mapa)
        }

        else -> resultado.notImplemented()
      }
    }
  }

  override fun onDestroy() {
    // Sólo suelta el enlace si sigue apuntando a este canal: una actividad
    // nueva pudo ligar el suyo antes de destruirse ésta.
    if (canal === miCanal) canal = null
    super.onDestroy()
  }

  override fun onActivityResult(peticion: Int, resultado: Int, datos: Intent?) {
    super.onActivityResult(peticion, resultado, datos)
    if (peticion == PIDE_PERMISO) {
      // The answer comes from reading the permission again, not from the result code, so it shows
      // what the user actually set.
      val permitido = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
        packageManager.canRequestPackageInstalls()
      pendiente?.success(permitido)
      pendiente = null
    }
    if (peticion == PIDE_BORRAR) {
      // El diálogo de desinstalación no indica si el usuario confirmó; el
      // resultado bueno lo dice el sistema: el paquete ya no está instalado.
      pendienteBorrar?.let { (nombre, res) ->
        pendienteBorrar = null
        // true only when the package is no longer installed, so both cancelling the dialog and a
        // failed removal report false.
        res.success(versionDe(nombre) < 0L)
      }
    }
  }

  // Instalación por sesión: el resultado real cae en ResultadoInstalacion, que
  // lo avisa a Flutter. Devuelve el id de la sesión.
  private fun instalarConSesion(archivo: File, paquete: String): Int {
    val instalador = packageManager.packageInstaller
    // MODE_FULL_INSTALL replaces the whole app rather than adding splits to an installed one.
    val params = PackageInstaller.SessionParams(
      PackageInstaller.SessionParams.MODE_FULL_INSTALL
    )
    // With a package name set, the system fails the session if the APK declares a different
    // package.
    if (paquete.isNotEmpty()) params.setAppPackageName(paquete)
    // Declaring the size up front lets the system check free space before the copy.
    params.setSize(archivo.length())
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      params.setInstallReason(PackageManager.INSTALL_REASON_USER)
    }
    // En API 31+ se pide que no haga falta la confirmación del usuario cuando
    // el sistema lo permita.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
    }
    // The APK is written into the session as base.apk and flushed with fsync before commit,
    // because the session cannot take more data after commit.
    val id = instalador.createSession(params)
    val sesion = instalador.openSession(id)
    try {
      FileInputStream(archivo).use { entrada ->
        sesion.openWrite("base.apk", 0, archivo.length()).use { salida ->
          entrada.copyTo(salida, 65536)
          sesion.fsync(salida)
        }
      }
      val intencion = Intent(this, ResultadoInstalacion::class.java)
        .setAction(ACCION_RESULTADO)
        .setPackage(packageName)
        .putExtra("paquete", paquete)
      val banderas = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
      } else {
        PendingIntent.FLAG_UPDATE_CURRENT
      }
      // The session id is used as the request code, so each session gets its own PendingIntent and
      // FLAG_UPDATE_CURRENT does not overwrite another install's extras. FLAG_MUTABLE on 31+ lets
      // the system add the status extras.
      val broadcast = PendingIntent.getBroadcast(this, id, intencion, banderas)
      sesion.commit(broadcast.intentSender)
      return id
    } catch (e: Exception) {
      // On failure the session is abandoned so its staged data is discarded, then the exception
      // goes on to start the fallback in "instalar". The session is closed in both cases.
      sesion.abandon()
      throw e
    } finally {
      sesion.close()
    }
  }

  // Respaldo: el instalador del sistema.
  private fun abrirInstaladorClasico(archivo: File) {
    // getUriForFile throws unless a FileProvider with this authority covers the file, and that
    // exception becomes the error reported by "instalar".
    val uri = FileProvider.getUriForFile(this, "$packageName.archivos", archivo)
    val intent = Intent(Intent.ACTION_VIEW)
    intent.setDataAndType(uri, "application/vnd.android.package-archive")
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
  }

  /**
   * Returns -1 for an empty name or a package that is not installed. On API 28+ longVersionCode
   * also includes the major version bits.
   */
  private fun versionDe(paquete: String): Long {
    if (paquete.isEmpty()) return -1L
    return try {
      val info = packageManager.getPackageInfo(paquete, 0)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
      else info.versionCode.toLong()
    } catch (e: PackageManager.NameNotFoundException) {
      -1L
    }
  }

  // Huellas SHA-256 de la app instalada, en hex mayúsculas separado por ":".
  // En API 28+ la lista se invierte, así que con rotación de clave la más
  // nueva queda primero.
  private fun huellasDe(paquete: String): List<String>? {
    if (paquete.isEmpty()) return null
    return try {
      val firmas: List<ByteArray>
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val info = packageManager.getPackageInfo(paquete, PackageManager.GET_SIGNING_CERTIFICATES)
        val signing = info.signingInfo ?: return null
        // With several signers there is no rotation history, so the current signer set is used.
        // With one signer, the history also lists the keys it rotated from.
        val certificados = if (signing.hasMultipleSigners()) {
          signing.apkContentsSigners
        } else {
          signing.signingCertificateHistory
        } ?: return null
        firmas = certificados.map { it.toByteArray() }.reversed()
      } else {
        @Suppress("DEPRECATION")
        val certificados = packageManager.getPackageInfo(paquete, PackageManager.GET_SIGNATURES)
          .signatures ?: return null
        firmas = certificados.map { it.toByteArray() }
      }
      // Each certificate's encoded bytes are hashed separately, giving 32 uppercase hex pairs
      // joined by ":", e.g. "AB:01:...".
      firmas.map { firma ->
        MessageDigest.getInstance("SHA-256").digest(firma)
          .joinToString(":") { "%02X".format(it) }
      }
    } catch (_: Exception) {
      // Any failure, including a missing package, yields null, the same as an empty name.
      null
    }
  }
}

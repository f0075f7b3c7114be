/*
 * Runs the settings screen: back closes it, one button changes the parental password, one deletes
 * the cache directory, one shows a fixed message, and a label shows the installed version. The
 * password lives in SharedPreferences "APP_PREFS" under "ADULT_PASS" and counts as "0000" until
 * first saved.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.io.File

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        findViewById<View>(R.id.btn_back_settings).setOnClickListener { finish() }

        findViewById<View>(R.id.btn_change_password).setOnClickListener { showChangePasswordDialog() }
        findViewById<View>(R.id.btn_clear_cache).setOnClickListener { clearAppCache() }
        // No request is made; this always shows the same fixed message.
        findViewById<View>(R.id.btn_check_updates).setOnClickListener {
            Toast.makeText(this, "Seu aplicativo já está na versão mais recente.", Toast.LENGTH_LONG).show()
        }

        // Exibir a versão real do APK
        try {
            // Looks up this app's own package with no flags; if the lookup throws, the label shows
            // "1.0" instead.
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val version = pInfo.versionName
            findViewById<TextView>(R.id.tv_version_code).text = version
        } catch (e: Exception) {
            findViewById<TextView>(R.id.tv_version_code).text = "1.0"
        }
    }

    /**
     * The entered values are checked only when SALVAR is tapped, and a toast reports the outcome.
     */
    private fun showChangePasswordDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Alterar Senha Parental")

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        // These padding values are raw pixels, not dp.
        layout.setPadding(50, 20, 50, 0)

        val inputOld = EditText(this)
        inputOld.hint = "Senha Atual"
        inputOld.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        layout.addView(inputOld)

        val inputNew = EditText(this)
        inputNew.hint = "Nova Senha"
        inputNew.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        layout.addView(inputNew)

        builder.setView(layout)

        builder.setPositiveButton("SALVAR") { _, _ ->
            val oldPass = inputOld.text.toString()
            val newPass = inputNew.text.toString()
            val prefs = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE)
            // If nothing was ever saved, the current password must be typed as "0000".
            val savedPass = prefs.getString("ADULT_PASS", "0000")

            if (oldPass == savedPass) {
                // Only the length is checked: with "0000" saved, old "0000" and new "123" stores
                // nothing and shows the four-digit toast, while new "1234" is saved.
                if (newPass.length >= 4) {
                    // apply() writes in the background, so the stored value can lag briefly behind
                    // the toast.
                    prefs.edit().putString("ADULT_PASS", newPass).apply()
                    Toast.makeText(this, "Senha alterada com sucesso!", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "A nova senha deve ter pelo menos 4 dígitos.", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "Senha atual incorreta.", Toast.LENGTH_SHORT).show()
            }
        }

        builder.setNegativeButton("CANCELAR", null)
        builder.show()
    }

    /**
     * Removes cacheDir itself as well as its contents; if cacheDir is not a directory, no toast
     * appears, and any exception shows the error toast.
     */
    private fun clearAppCache() {
        try {
            val dir = cacheDir
            if (dir != null && dir.isDirectory) {
                deleteDir(dir)
                Toast.makeText(this, "Cache limpo com sucesso!", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Erro ao limpar cache.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Deletes depth-first, since a directory can only be removed once it is empty: cache/a/b.txt
     * goes b.txt, then a, then cache. It stops at the first failure and returns false, and it also
     * returns false for null or a path that is neither file nor directory.
     */
    private fun deleteDir(dir: File?): Boolean {
        if (dir != null && dir.isDirectory) {
            // list() gives null if the directory cannot be read; the loop is then skipped and
            // delete() is tried directly.
            val children = dir.list()
            if (children != null) {
                for (i in children.indices) {
                    val success = deleteDir(File(dir, children[i]))
                    if (!success) return false
                }
            }
            return dir.delete()
        } else if (dir != null && dir.isFile) {
            return dir.delete()
        } else {
            return false
        }
    }
}

/*
 * Signs a user in against one of two login endpoints, picked by the tab row, and on success
 * records the returned ids and a login flag in SharedPrefs before opening MainActivity. The tab
 * listener only updates selectedTab. The login button checks both fields, turns the typed values
 * into multipart form parts and hands them to loginOrangtua or loginNakes, depending on
 * selectedTab. Each of those enqueues a Retrofit call whose callback either moves on, shows a
 * fixed notice, shows the server's message or reports a connection error.
 */
package com.velnovan.gentop.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import com.velnovan.gentop.R
import com.velnovan.gentop.helper.SharedPrefs
import com.velnovan.gentop.helper.clearEditTextErrorListener
import com.velnovan.gentop.helper.snackBar
import com.velnovan.gentop.model.LoginResponse
import com.velnovan.gentop.service.DatabaseApi
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {

    private lateinit var sharedPrefs: SharedPrefs
    private lateinit var viewContainer: View
    private lateinit var etEmail: TextInputLayout
    private lateinit var etPassword: TextInputLayout

    private var selectedTab = 0 // 0 = orangtua, 1 = nakes

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        sharedPrefs = SharedPrefs(this)
        viewContainer =  findViewById(R.id.container_login)
        etEmail = findViewById(R.id.et_login_email)
        etPassword = findViewById(R.id.et_login_password)

        etPassword.clearEditTextErrorListener()
        etEmail.clearEditTextErrorListener()

        val btnLogin: Button = findViewById(R.id.btn_login)
        val tabLayout: TabLayout = findViewById(R.id.tab_login)

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Position 0 maps to 0 and every other position maps to 1, so any tab after the
                // second would also route to loginNakes; the field starts at 0, so the first tab
                // counts as chosen before any tab is touched.
                selectedTab = if (tab!!.position == 0) 0 else 1
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabReselected(tab: TabLayout.Tab?) {}

        })

        btnLogin.setOnClickListener {
            // Checks stop at the first empty field, so with both empty only the email field shows
            // an error, and the password is not checked until the email has text.
            if (etEmail.editText!!.text.isEmpty()) {
                etEmail.error = getString(R.string.field_required)
            } else if (etPassword.editText!!.text.isEmpty()) {
                etPassword.error = getString(R.string.field_required)
            } else {
                // Text is sent exactly as typed, without trimming, as a part typed
                // multipart/form-data, the form the DatabaseApi login methods take.
                val imel = etEmail.editText!!.text.toString()
                    .toRequestBody("multipart/form-data".toMediaTypeOrNull())

                val pword = etPassword.editText!!.text.toString()
                    .toRequestBody("multipart/form-data".toMediaTypeOrNull())

                if (selectedTab == 0) {
                    loginOrangtua(imel, pword)
                } else if (selectedTab == 1) {
                    loginNakes(imel, pword)
                }
            }
        }
    }

    private fun loginOrangtua(imel: RequestBody, pword: RequestBody) {
        DatabaseApi.create().loginOrangtua(imel, pword).enqueue(object : Callback<LoginResponse>{
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                // Retrofit gives a null body for an unsuccessful HTTP reply, and then the user
                // sees nothing at all.
                val body = response.body()
                if (body != null) {
                    // Only the first entry of detail is read. Status "1" stores the ids and the
                    // flag, then finish() drops this screen so Back from MainActivity does not
                    // return here. A true status with detail "0" shows a fixed notice; any other
                    // combination, such as a false status or a detail status of "2", shows
                    // body.message.
                    if (body.status == true && body.detail!![0].status == "1") {
                        // MainActivity picks its home fragment by whether ID_US_OT is set, so this
                        // key decides which home screen the user gets.
                        sharedPrefs.put("ID_US_OT", body.detail[0].idOt!!)
                        sharedPrefs.put("ID_NK", body.detail[0].idNk!!)
                        sharedPrefs.put("IS_LOGIN", true)
                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                        finish()
                    } else if (body.status == true && body.detail!![0].status == "0") {
                        viewContainer.snackBar("Maaf akun kamu sudah dinonaktifkan.")
                    } else {
                        viewContainer.snackBar(body.message!!)
                    }
                }
            }

            // Retrofit calls this for network errors or a reply it cannot convert, not for HTTP
            // error codes, which arrive in onResponse.
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                viewContainer.snackBar(getString(R.string.failed_connection))
            }

        })
    }

    /**
     * Works like loginOrangtua against the other endpoint, but stores only ID_US_NK and does not
     * write ID_US_OT.
     */
    private fun loginNakes(imel: RequestBody, pword: RequestBody) {
        DatabaseApi.create().loginNakes(imel, pword).enqueue(object : Callback<LoginResponse>{
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                val body = response.body()
                if (body != null) {
                    if (body.status == true && body.detail!![0].status == "1") {
                        sharedPrefs.put("ID_US_NK", body.detail[0].idNk!!)
                        sharedPrefs.put("IS_LOGIN", true)
                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                        finish()
                    } else if (body.status == true && body.detail!![0].status == "0") {
                        viewContainer.snackBar("Maaf akun kamu sudah dinonaktifkan.")
                    } else {
                        viewContainer.snackBar(body.message!!)
                    }
                }
            }

            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                viewContainer.snackBar(getString(R.string.failed_connection))
            }

        })
    }
}

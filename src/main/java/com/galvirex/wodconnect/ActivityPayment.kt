/*
 * Posts a payment for one bill. The caller builds the Intent with create, which supplies the pay
 * URL and token. onCreate shows the URL, and pay() sends the form on OkHttp's background thread.
 * Both callbacks hop back to the UI thread: a failed call or a non-2xx status only toasts and
 * keeps the screen open, and success finishes with the final URL as the result.
 */
package com.galvirex.wodconnect

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Pays a bill: Pay posts the bill page's authenticity token to its pay URL and returns RESULT_OK
 * with the URL the backend redirected to in PARAM_RETURN_URL. Back leaves with RESULT_CANCELED.
 */
class ActivityPayment : AppCompatActivity() {

    companion object {
        const val PARAM_RETURN_URL = "PARAM_RETURN_URL"
        /**
         * Extra keys private to create and pay(), so the intent must come from create.
         */
        private const val PAY_URL = "PAY_URL"
        private const val AUTHENTICITY_TOKEN = "AUTHENTICITY_TOKEN"

        fun create(context: Context, payUrl: String, authenticityToken: String): Intent =
            Intent(context, ActivityPayment::class.java)
                .putExtra(PAY_URL, payUrl)
                .putExtra(AUTHENTICITY_TOKEN, authenticityToken)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        // The URL is shown unchanged. A missing extra shows an empty field.
        findViewById<TextView>(R.id.pay_url).text = intent.getStringExtra(PAY_URL)
        findViewById<Button>(R.id.pay).setOnClickListener { pay() }
    }

    private fun pay() {
        val request = Request.Builder()
            .url(intent.getStringExtra(PAY_URL)!!)
            .addHeader("User-Agent", "Native/Android")
            .post(FormBody.Builder().add("authenticity_token", intent.getStringExtra(AUTHENTICITY_TOKEN)!!).build())
            .build()

        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // OkHttp calls back on its own thread, so the toast is posted to the UI thread.
                runOnUiThread { Toast.makeText(this@ActivityPayment, R.string.payment_failed, Toast.LENGTH_LONG).show() }
            }

            override fun onResponse(call: Call, response: Response) {
                // OkHttp has followed the redirect: the request now names the page it ended on.
                val returnUrl = response.request().url().toString()
                // The status and URL are read before close() releases the response.
                val ok = response.isSuccessful
                response.close()
                // A non-2xx answer goes down the same path as a network failure, so the user sees
                // the same toast and the screen stays open.
                if (!ok) return onFailure(call, IOException("HTTP ${response.code()}"))
                runOnUiThread {
                    // With a pay URL ending in /bills/42/pay and a backend that redirects to
                    // /bills/42, the caller receives the /bills/42 URL here.
                    setResult(RESULT_OK, Intent().putExtra(PARAM_RETURN_URL, returnUrl))
                    finish()
                }
            }
        })
    }
}

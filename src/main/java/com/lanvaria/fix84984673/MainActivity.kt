/*
 * Rewrites the start of every phone number stored in the device contacts, swapping an old prefix
 * the user types for a new one. On start it loads a banner ad and asks for permission to read and
 * write contacts. The button checks both permissions and then shows a confirmation dialog. On YES,
 * a background thread walks the phone rows, keeps only digits and plus signs, passes each number
 * through replacePrefix, and writes back only the rows whose number changed. Progress goes to the
 * UI thread through showProgress, and hideProgress clears it when the walk ends.
 */
package com.lanvaria.fix84984673

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.content.ContentProviderOperation
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import kotlinx.android.synthetic.main.activity_main.*
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult; results that
     * come back with any other code are ignored.
     */
    val PERMISSION_REQUEST_CODE = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
        val adRequest = AdRequest.Builder()
                .build()
        adView.loadAd(adRequest)

        //Request permission on start app
        ActivityCompat.requestPermissions(
                this, arrayOf(
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS
        ), PERMISSION_REQUEST_CODE
        )

        // Nothing is read from or written to the contacts here unless both contact permissions are
        // granted at the moment of the click.
        btnOk.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                //Only continue if both contact permissions are granted
                if (ActivityCompat.checkSelfPermission(
                                this@MainActivity,
                                Manifest.permission.READ_CONTACTS
                        ) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(
                                        this@MainActivity,
                                        Manifest.permission.WRITE_CONTACTS
                                ) == PackageManager.PERMISSION_GRANTED
                ) {
                    val builder = AlertDialog.Builder(this@MainActivity)
                    builder.setTitle("Change your prefix number")
                    // The message shows what both fields hold right now; the worker reads the
                    // fields again for each row rather than keeping these values.
                    builder.setMessage(
                            "Do you want change prefix number from " + txtOld.text.toString() + " to " + txtNew.text.toString() +
                                    "?\nPlease backup your contact before change."
                    )

                    // NO only closes the dialog; nothing runs.
                    builder.setNegativeButton(
                            "NO",
                            DialogInterface.OnClickListener { dialog, which ->
                            }
                    )

                    builder.setPositiveButton(
                            "YES",
                            DialogInterface.OnClickListener { dialog, which ->
                                //Replace the old prefix by the new one in every contact phone number
                                thread {
                                    // Only the row id and the number are fetched, since those are
                                    // all the update needs.
                                    val projection =
                                            arrayOf(
                                                    ContactsContract.Contacts._ID,
                                                    ContactsContract.CommonDataKinds.Phone.NUMBER
                                            )

                                    //Create query from contact info
                                    val uri: Uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
                                    // With no selection and no sort order, every phone row comes
                                    // back in provider order; the result can be null, which the
                                    // check below allows for.
                                    val cursor = contentResolver.query(uri, projection, null, null, null)
                                    // Counts the rows reported so far; it is changed only inside
                                    // runOnUiThread blocks.
                                    var index = 0

                                    //Only if contact list found
                                    if (cursor != null && cursor.moveToFirst()) {
                                        // Used as the denominator for the percentage; it is at
                                        // least 1 here because moveToFirst succeeded.
                                        val total = cursor.count
                                        do {
                                            val phone = cursor.getString(
                                                    cursor.getColumnIndex(
                                                            ContactsContract.CommonDataKinds.Phone.NUMBER
                                                    )
                                            )
                                            val dataId =
                                                    cursor.getString(
                                                            cursor.getColumnIndex(
                                                                    ContactsContract.Contacts._ID
                                                            )
                                                    )

                                            runOnUiThread {
                                                index++;
                                                // The percentage counts rows finished before this
                                                // one: with a total of 4, the third row shows
                                                // (3-1)*100/4 = 50, so the bar stops at 75 before
                                                // hideProgress sets it back to 0.
                                                showProgress("Process " + phone + " (" + index + "/" + total + ")", ((index-1)*100 / total));
                                            }

                                            //Remove all special character from phone number
                                            val phoneFix = phone.replace("[^0-9+]".toRegex(), "")
                                            // For example, "+84 (912) 345-678" becomes
                                            // "+84912345678" above, and with old "+84" and new "0"
                                            // it becomes "0912345678" here.
                                            val phoneNew = replacePrefix(phoneFix, txtOld.text.toString(), txtNew.text.toString())
                                            // Numbers without the old prefix come back unchanged,
                                            // and no write is issued for them.
                                            if (phoneFix != phoneNew) {
                                                // The update targets the data row whose _ID equals
                                                // the id value read from the cursor.
                                                val dataIdWhere =
                                                        ContactsContract.Data._ID + " = ? "
                                                val whereParams = arrayOf(dataId)
                                                val ops = ArrayList<ContentProviderOperation>()

                                                ops.add(
                                                        ContentProviderOperation
                                                                .newUpdate(ContactsContract.Data.CONTENT_URI)
                                                                .withSelection(dataIdWhere, whereParams)
                                                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNew)
                                                                .build()
                                                )

                                                // Each changed number is applied as its own
                                                // one-operation batch, so rows written earlier stay
                                                // written if a later batch throws.
                                                contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
                                            }
                                        } while (cursor.moveToNext())
                                    }
                                    // The safe call allows for a null query result; the completion
                                    // toast and the reset still run when no rows were found.
                                    cursor?.close()
                                    runOnUiThread {
                                        Toast.makeText(
                                                this@MainActivity,
                                                "Completed successfull! Thanks for using our app.",
                                                Toast.LENGTH_LONG
                                        ).show()
                                        hideProgress()
                                    }
                                }
                            }
                    )
                    builder.show()
                } else {
                    Toast.makeText(
                            this@MainActivity,
                            "Permission denied to read your contact. Please allow app access your contact first.",
                            Toast.LENGTH_SHORT
                    ).show()
                }

            }
        })
    }

    /**
     * Replaces the prefix only at the very start of the number, never in the middle: "0912" with
     * old "0" and new "+84" gives "+84912". An empty old prefix matches every number, so the new
     * prefix is simply added to the front.
     */
    fun replacePrefix(phone: String, oldPrefix: String, newPrefix: String) : String {
        var newPhone = phone
        if(newPhone.startsWith(oldPrefix))
        {
            newPhone = newPrefix + newPhone.removeRange(0,oldPrefix.length)
        }
        return newPhone;
    }

    /**
     * The first call makes the label and bar visible. Every call hides the button so the run
     * cannot be started a second time while it is in progress.
     */
    fun showProgress(msg:String, percent:Int)
    {
        if(lblStatus.visibility == View.INVISIBLE) {
            lblStatus.visibility = View.VISIBLE
            prgbar.visibility = View.VISIBLE
        }
        lblStatus.text = msg;
        prgbar.progress = percent;
        btnOk.visibility = View.INVISIBLE
    }

    /**
     * Puts the screen back as it was before a run: the label is empty, the bar is at zero, and the
     * button is visible again.
     */
    fun hideProgress()
    {
        lblStatus.visibility = View.INVISIBLE
        prgbar.visibility = View.INVISIBLE
        btnOk.visibility = View.VISIBLE
        lblStatus.text = "";
        prgbar.progress = 0;
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                // Only the first grant result, for READ_CONTACTS, is checked. A refused
                // WRITE_CONTACTS alone shows no toast here, but the check in the click handler
                // still blocks the run.
                if ((grantResults.size <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this, "Permission denied to read your contact", Toast.LENGTH_SHORT).show()
                }
            }

        }
    }
}

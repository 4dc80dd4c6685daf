/*
 * Shows a bottom sheet listing verified contacts so the user can pick one for one-tap sign-in, or
 * leave to use a different number. The factory packs contacts, config and optional terms into the
 * fragment arguments; onCreateDialog and onViewCreated unpack them, and bindViews must run before
 * the adapter is built because the row-click handler updates the views it binds. A pick sets
 * userAborted to false and starts verification, and onDestroyView reads that flag to report
 * whether the sheet was dismissed without a choice.
 */
package app.onetap.dialog

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auth.AuthSession
import app.auth.OnetapRequestData
import app.auth.OtplessResponse
import app.onetap.R
import app.onetap.adapter.VerifiedContactAdapter
import app.onetap.model.AuthConfig
import app.contact.VerifiedContact
import app.onetap.util.AppHelper
import app.passkey.LongclawManager
import app.passkey.NativeAuthService
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.otpless.v2.android.sdk.network.model.TermsAndConditions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class VerifiedNumberDialog : BottomSheetDialogFragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var useDifferentTv: TextView
    private lateinit var titleTv: TextView

    private lateinit var adapter: VerifiedContactAdapter
    private var terms: TermsAndConditions? = null
    private lateinit var authConfig: AuthConfig

    // Stays true unless a contact is picked; reported when the view is destroyed.
    private var userAborted = true

    companion object Factory {
        /**
         * The bundle keys written here must match the keys read back in onCreateDialog and
         * onViewCreated; the list is copied into an ArrayList so it can be stored as a parcelable
         * list.
         */
        fun newInstance(
            contacts: List<VerifiedContact>,
            authConfig: AuthConfig,
            tnc: TermsAndConditions?
        ): VerifiedNumberDialog {
            return VerifiedNumberDialog().apply {
                arguments = bundleOf(
                    "items" to ArrayList(contacts),
                    "auth_config" to authConfig,
                    "tnc" to tnc,
                )
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Android 13 and later use the typed getParcelable overload, older versions the deprecated
        // one; a missing config falls back to a default AuthConfig, so authConfig is always set
        // after this.
        authConfig = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                requireArguments().getParcelable("auth_config", AuthConfig::class.java)
                    ?: AuthConfig()

            else ->
                @Suppress("DEPRECATION")
                requireArguments().getParcelable<AuthConfig>("auth_config")
                    ?: AuthConfig()
        }
        // Terms may stay null, and onViewCreated then hides the whole terms section.
        terms =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requireArguments().getParcelable("tnc", TermsAndConditions::class.java)
            } else {
                @Suppress("DEPRECATION")
                requireArguments().getParcelable("tnc")
            }
        return BottomSheetDialog(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.otpless_verified_number_dialog, container, false)
    }

    /**
     * The dismissed callback fires only when no contact was picked, but the close event is tracked
     * either way, with the flag attached; a rotation, which shows the sheet again, reports neither.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (activity?.isChangingConfigurations == true) return
        val sdk = LongclawManager.sdk as? NativeAuthService ?: return
        if (userAborted) {
            sdk.responseCallback(OtplessResponse.userCancelled())
        }
        val obj = JSONObject()
        obj.put("hasUserAborted", userAborted)
        sdk.sendEvent("native_onetap_dialog_close", obj)
    }

    override fun onStart() {
        super.onStart()
        // Opening fully expanded and skipping the collapsed state means a downward drag hides the
        // sheet instead of leaving it half shown.
        val behavior = (dialog as? BottomSheetDialog)?.behavior
        behavior?.apply {
            state = BottomSheetBehavior.STATE_EXPANDED
            skipCollapsed = true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Missing contacts become an empty list, which shows an empty sheet and does not fail.
        val items = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                requireArguments().getParcelableArrayList("items", VerifiedContact::class.java)
                    ?: emptyList()

            else ->
                @Suppress("DEPRECATION")
                requireArguments().getParcelableArrayList<VerifiedContact>("items")
                    ?: emptyList()
        }
        bindViews(view)
        // Marks every row -1 and the tapped row 1, then redraws all rows because any of them may
        // have changed. Disabling the alternative button afterwards stops the user from aborting
        // once verification has begun. The title switches to secondTitle, and an empty secondTitle
        // counts as missing, so the bundled string is used instead.
        adapter = VerifiedContactAdapter(items) { item, _ ->
            this.selectContact(item)
            items.forEach { it.state = -1 }
            item.state = 1
            adapter.notifyDataSetChanged()
            useDifferentTv.setOnClickListener(null)
            useDifferentTv.isEnabled = false
            useDifferentTv.alpha = 0.4f
            titleTv.text =
                terms?.secondTitle?.takeIf { it.isNotEmpty() }
                    ?: requireContext().resources.getString(
                        R.string.otpless_login_you_in
                    )
        }
        recyclerView.adapter = adapter
        val tncLayout = view.findViewById<LinearLayout>(R.id.otpless_tnc_layout)!!
        val tncDivider = view.findViewById<FrameLayout>(R.id.otpless_tnc_divider)!!
        terms?.let {
            tncLayout.visibility = View.VISIBLE
            tncDivider.visibility = View.VISIBLE
            val tv = view.findViewById<TextView>(R.id.otpless_tnc_text)!!
            tv.text = it.consentText
            // This listener is attached only while terms is non-null, which is what the non-null
            // assertion in onTermsLinkClicked relies on.
            tv.setOnClickListener(::onTermsLinkClicked)
        } ?: run {
            tncLayout.visibility = View.GONE
            tncDivider.visibility = View.GONE
        }
        // The shown callback fires only after the list and terms section are bound, and only for a
        // NativeAuthService.
        val sdk = LongclawManager.sdk as? NativeAuthService ?: return
        sdk.responseCallback(OtplessResponse.dialogShown())
    }

    fun bindViews(view: View) {
        recyclerView = view.findViewById(R.id.otpless_verified_number_rv)!!
        recyclerView.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        useDifferentTv = view.findViewById(R.id.otpless_use_different_tv)!!
        useDifferentTv.setOnClickListener(::onUseDifferentClicked)
        titleTv = view.findViewById(R.id.otpless_title_tv)!!
        // An empty or missing firstTitle leaves the title that the layout defines.
        terms?.firstTitle?.takeIf { it.isNotEmpty() }?.let { titleTv.text = it }
    }


    fun selectContact(verifiedContact: VerifiedContact) {
        // This is cleared first so that a later onDestroyView does not report a dismissal for a
        // completed pick.
        userAborted = false

        // Launching on Main queues the body rather than running it now, so the tracking and the
        // selected callback below happen before startVerification is called; lifecycleScope
        // cancels the job if the fragment's lifecycle ends first.
        lifecycleScope.launch(Dispatchers.Main) {
            val authSession = AuthSession()
            authSession.setOnetapData(OnetapRequestData(verifiedContact, false))
            // The transaction id is copied only when non-empty, so the session keeps its own value
            // otherwise.
            if (!authConfig.transactionId.isNullOrEmpty()) {
                authSession.setTransactionId(authConfig.transactionId!!)
            }
            LongclawManager.startVerification(authSession, authConfig)
        }

        // Tracking works with any sdk, while the selected callback below needs a
        // NativeAuthService.
        LongclawManager.sdk?.let {
            val obj = JSONObject()
            obj.put("contact", verifiedContact.contact)
            obj.put("uuid", AppHelper.encodeUuid(verifiedContact.uuid))
            it.sendEvent("native_onetap_dialog_item_selected", obj)
        }

        val sdk = LongclawManager.sdk as? NativeAuthService ?: return
        sdk.responseCallback(OtplessResponse.identitySelected())
    }

    private fun onUseDifferentClicked(view: View) {
        // dismiss tears the view down, so onDestroyView then reports the dismissal and tracks
        // hasUserAborted as true.
        userAborted = true
        dismiss()
    }

    private fun onTermsLinkClicked(@Suppress("unused") view: View) {
        val result = AppHelper.openLink(requireActivity(), terms!!.link)
        // When the link cannot be opened, a toast is shown and the exception message is tracked;
        // otherwise only a success result is tracked.
        val obj = if (result.isFailure) {
            Toast.makeText(
                requireActivity(),
                "Sorry! could not open the link",
                Toast.LENGTH_LONG
            ).show()
            JSONObject().apply {
                put("result", "error")
                put("description", result.exceptionOrNull()?.message)
            }
        } else {
            JSONObject().apply {
                put("result", "success")
            }
        }
        LongclawManager.sdk?.let {
            it.sendEvent("native_onetap_tnc_link_clicked", obj)
        }
    }
}

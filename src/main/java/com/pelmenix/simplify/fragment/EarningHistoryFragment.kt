/*
 * Shows earning history in a RecyclerView. When the view is created, it inflates the layout, gives
 * the list a vertical LinearLayoutManager and a new EarningHistoryAdapter, and then fills that
 * adapter from EarningsRepository. The adapter is kept in a field, so later code in the fragment
 * can reach it after the view is built.
 */
package com.pelmenix.simplify.fragment

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelmenix.cloud.profile.Transaction
import com.mellaren.R
import java.text.SimpleDateFormat
import java.util.Date

class EarningHistoryFragment : Fragment() {

    val transactionType = Transaction.TransactionType.Credit



    companion object {
        /**
         * Takes no arguments, so the new fragment carries no Bundle state.
         */
        fun newInstance(): EarningHistoryFragment {
            return EarningHistoryFragment()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    private var adapter: EarningHistoryAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val rootView = inflater.inflate(R.layout.activity_earning_history_fragment, container, false)
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.earning_listview)
        val currentDateTimeString = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        var isConnected: Boolean

        // activity!! here and context!! below throw if the fragment has no host, so this code must
        // run only while the fragment is attached.
        val cm = activity!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo

        recyclerView.layoutManager = LinearLayoutManager(context!!)


        // A new adapter is created each time the view is built, and it replaces any earlier one
        // held in the field.
        adapter = EarningHistoryAdapter()
        recyclerView.adapter = adapter


        // The items are loaded synchronously on the calling thread while the view is being built.
        adapter!!.setItems(EarningsRepository.getEarningList())

            if (activeNetwork?.isConnected == true)
                isConnected =  true
            else
                isConnected =  false

         return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

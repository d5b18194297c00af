/*
 * Fetches the current shop's college entries with getArticleList and lists them in a RecyclerView.
 * The list sits inside an EmptyWrapper, which shows an empty layout when there are no entries.
 * createView wires the views, the adapter and the retry button. loadData replaces the shared
 * colleges list and notifies the wrapper. The loading view is hidden when any request ends, and
 * the retry button appears on failure only if no list has been shown yet. Tapping a row opens the
 * entry according to its live_status: a web page for 0, a live player for 2 and a TBS video for 3.
 */
package com.pelralia.mall.ui.cart

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tencent.smtt.sdk.TbsVideo
import com.pelralia.mall.BaseFragment
import com.pelralia.mall.R
import com.pelralia.mall.api.ListCallback
import com.pelralia.mall.model.CollegeInfo
import com.pelralia.mall.ui.PlayerLiveActivity
import com.pelralia.mall.ui.ZddWebViewActivity
import com.pelralia.mall.util.PreferenceUtils
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import com.zhy.adapter.recyclerview.wrapper.EmptyWrapper
import okhttp3.Call

/**
 * Fragment showing the college list
 */
class CollegeFragment : BaseFragment() {

  lateinit private var loading: View
  private lateinit var tv_retry: View
  private lateinit var adapter: CommonAdapter<CollegeInfo>
  lateinit private var recyclerView: RecyclerView
  private lateinit var emptyWrapper: EmptyWrapper<TextView>
  /**
   * The adapter is built over this same list, so loadData clears and refills it in place instead
   * of assigning a new list.
   */
  private var colleges: ArrayList<CollegeInfo> = ArrayList()

  override fun createView(
      inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    root = inflater.inflate(R.layout.fragment_college, container, false)
    loading = root.findViewById(R.id.loading)
    tv_retry = root.findViewById(R.id.tv_retry)
    recyclerView = root.findViewById(R.id.college_list) as RecyclerView
    // Retry hides itself, shows the loading view and repeats the request.
    tv_retry.setOnClickListener(object : View.OnClickListener {
      override fun onClick(p0: View?) {
        tv_retry.visibility = View.GONE
        loading.visibility = View.VISIBLE
        loadData()
      }
    })
    recyclerView.layoutManager = LinearLayoutManager(activity.applicationContext)
    adapter = object : CommonAdapter<CollegeInfo>(
        activity.applicationContext,
        R.layout.listitem_college,
        colleges
    ) {
      // Binds the title, live label and date on every bind call.
      override fun convert(holder: ViewHolder?, college: CollegeInfo?, position: Int) {
        holder?.setText(R.id.tvTitle, college?.title)
        holder?.setText(R.id.tv_type, college?.live_label)
        holder?.setText(R.id.tv_date, college?.date)
        // The listener is attached again on each bind, so it always captures the entry at this
        // position.
        holder?.getView<View>(R.id.llDetail)?.setOnClickListener(object : View.OnClickListener {
          override fun onClick(v: View?) {
            val status = college?.live_status
            // Any other status, including null, does nothing on tap.
            when (status) {
              0 -> {
                val intent = Intent(activity, ZddWebViewActivity::class.java)
                intent.putExtra("title", college?.title)
                intent.putExtra("url", college?.resources_url)
                startActivity(intent)
              }
              2 -> {
                val intent = Intent(activity, PlayerLiveActivity::class.java)
                intent.putExtra("key_url", college?.resources_url)
                intent.putExtra("key_title", college?.title)
                startActivity(intent)
              }
              3 -> {
                // overridePendingTransition(0, 0) removes the activity transition animation for
                // the video player.
                TbsVideo.openVideo(activity.applicationContext, college?.resources_url)
                activity.overridePendingTransition(0, 0)
              }
            }
          }
        })
      }
    }
    // The recycler view holds the wrapper, not the adapter, so change notifications must go
    // through emptyWrapper.
    emptyWrapper = EmptyWrapper(adapter)
    emptyWrapper.setEmptyView(R.layout.empty_recycler_view)
    recyclerView.adapter = emptyWrapper
    return root
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun loadData() {
    apiService?.getArticleList(
        requestTag,
        PreferenceUtils.getShopId(activity.applicationContext),
        object : ListCallback<CollegeInfo>(activity.applicationContext, CollegeInfo::class.java) {
          override fun onSuccess(data: MutableList<CollegeInfo>?) {
            // Once set to VISIBLE here, this visibility tells the error callbacks that a list has
            // already been shown.
            recyclerView.visibility = View.VISIBLE
            colleges.clear()
            // A null data list throws here.
            colleges.addAll(data!!)
            emptyWrapper.notifyDataSetChanged()
          }

          override fun onAfter(id: Int) {
            // Hidden when any request ends, so the retry click shows it again.
            loading.visibility = View.GONE
            super.onAfter(id)
          }

          override fun onParseError() {
            super.onParseError()
            // Retry appears only when nothing has loaded yet; after one success, a failed reload
            // keeps the old list on screen.
            if (recyclerView.visibility != View.VISIBLE) {
              tv_retry.visibility = View.VISIBLE
            }
          }

          override fun onError(call: Call, e: Exception, id: Int) {
            super.onError(call, e, id)
            // The same rule applies to network errors as to parse errors.
            if (recyclerView.visibility != View.VISIBLE) {
              tv_retry.visibility = View.VISIBLE
            }
          }
        }
    )
  }
}

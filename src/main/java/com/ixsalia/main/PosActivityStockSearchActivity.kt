package com.ixsalia.main

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ixsalia.db.LQKConfiguration
import com.ixsalia.db.R
import com.ixsalia.db.entity.ProductEntity
import com.ixsalia.report.models.stockquery2.ClothingStockRepositoryProxy
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.ActivityRoot
import com.ixsalia.ui.SimpleTextWatcher
import com.ixsalia.ui.ViewFinder.`$`
import com.ixsalia.ui.container.ViewContainer
import com.ixsalia.ui.edittext.ScanClearEditText
import com.ixsalia.util.NetworkUtil
import com.ixsalia.util.ToastUtil
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList

class PosActivityStockSearchActivity : ActivityRoot(), BaseQuickAdapter.RequestLoadMoreListener {
    private val TAG = PosActivityStockSearchActivity::class.java.simpleName

    private var searchText: String? = null
    private var hasCode = false

    /**
     * 页面
     */
    private var nPage: Int = 0

    private val pageSize = 10

    private val data: ArrayList<ProductEntity> = ArrayList()

    private val disposables = CompositeDisposable()

    private lateinit var mAdapter: PosActivityStockSearchAdapter

    private lateinit var content: SearchContent
    private lateinit var stockQueryRepository: ClothingStockRepositoryProxy

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        content = SearchContent.createContent(this)
        stockQueryRepository = ClothingStockRepositoryProxy()

        title
        hasCode = LQKConfiguration.getInstance().hasProductCode()

        initView()
        setAdapter()
        initEvent()
    }

    private fun initEvent() {
        content.cancelView.setOnClickListener(View.OnClickListener {
            TrackViewHelper.trackViewOnClick(it);

            finish()
        })

        content.searchEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                super.afterTextChanged(editable)
                // 去掉首尾空白字符
                val input = editable.toString()
                var start = 0
                var end = input.length - 1
                var startFound = false
                while (start <= end) {
                    if ((if (startFound) input.get(end) else input.get(start)) <= ' ') {
                        if (startFound) {
                            if (--end < start) {
                                break
                            }
                        } else if (++start > end) {
                            break
                        }
                    } else if (startFound) break else startFound = true
                }
                searchText = input.subSequence(start, end+1).toString()
                setNewData()
            }
        })

        content.sureView.setOnClickListener(View.OnClickListener {
            TrackViewHelper.trackViewOnClick(it)

            setNewData()
        })
    }

    private fun initView() {
        KeyboardHelper.setup(activity, content.keyboardBody)
        KeyboardHelper.setup(activity.window, content.searchEditText)
    }

    private fun setAdapter() {
        mAdapter = PosActivityStockSearchAdapter(data)
        mAdapter.setOnLoadMoreListener(this, content.recyclerView)
        content.recyclerView.adapter = mAdapter
        content.recyclerView.layoutManager = LinearLayoutManager(this)
    }

    private fun setNewData() {
        disposables.clear()
        nPage = 0
        disposables.add(getObservable().subscribe(object : Consumer<ArrayList<ProductEntity>> {
            override fun accept(t: ArrayList<ProductEntity>?) {
                if (t != null && t.size < pageSize) {
                    //显示没有更多数据
                    mAdapter.loadMoreEnd(true);
                }
                mAdapter.setNewData(t)
            }

        }))
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    override fun onLoadMoreRequested() {
        disposables.add(getObservable().subscribe(object : Consumer<ArrayList<ProductEntity>> {
            override fun accept(t: ArrayList<ProductEntity>?) {
                if (t != null) {
                    Log.d(TAG, "onLoadMoreRequested() called page" + nPage + "加载完成" + t.size)
                    if (t.isNotEmpty()) {
                        mAdapter.addData(t)
                        if (t.size == pageSize) {
                            Log.d(TAG, "onLoadMoreRequested() called 加载完成${mAdapter.data.size}")
                            mAdapter.loadMoreComplete()
                        } else {
                            Log.d(TAG, "onLoadMoreRequested() called 彻底加载完成${mAdapter.data.size}")
                            //显示没有更多数据
                            mAdapter.loadMoreEnd(true);
                        }
                    } else {
                        Log.d(TAG, "onLoadMoreRequested() called 彻底加载完成${mAdapter.data.size}")
                        //显示没有更多数据
                        mAdapter.loadMoreEnd(true);
                    }
                }
            }

        }))
    }

    private fun getObservable(): Observable<ArrayList<ProductEntity>> {
        val page = nPage++
        return Observable.create(object : ObservableOnSubscribe<ArrayList<ProductEntity>> {
            override fun subscribe(emitter: ObservableEmitter<ArrayList<ProductEntity>>) {
                val products = getProductInfoByBarcode(page)
                emitter.onNext(products)
                emitter.onComplete()
            }

        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    private fun getProductInfoByBarcode(page: Int): ArrayList<ProductEntity> {
        var arr: ArrayList<ProductEntity>
        arr = ArrayList()
        if (LQKConfiguration.getInstance().getOnlineMode() != 0 && !NetworkUtil.isNetworkAvailable(this)) {
            runOnUiThread { ToastUtil.showToast(getString(R.string.pos_feedback_network_not_ok)) }
            return arr
        }

        if (!TextUtils.isEmpty(searchText)) {
            arr = stockQueryRepository.search(searchText!!, hasCode, pageSize, page, this)
                    ?: ArrayList<ProductEntity>().also { runOnUiThread { ToastUtil.showToast(getString(R.string.pos_feedback_network_not_ok)) } }
        }
        return arr
    }

    class SearchContent(id: Int, v: View) : ViewContainer<ViewGroup>(id) {
        val searchEditText: ScanClearEditText =
                `$`(v, com.ixsalia.rhodolite.R.id.et_search_product) as ScanClearEditText
        val recyclerView: RecyclerView =
                `$`(v, com.ixsalia.rhodolite.R.id.rv_search_product) as RecyclerView
        val cancelView: View = `$`(v, com.ixsalia.rhodolite.R.id.tv_search_product_cancel)
        val sureView: View = `$`(v, com.ixsalia.rhodolite.R.id.tv_search_product_sure)
        val keyboardBody: ViewGroup =
                `$`(v, com.ixsalia.rhodolite.R.id.product_query_keyboard_body) as ViewGroup

        companion object ContentFactory {
            val layoutId = com.ixsalia.rhodolite.R.layout.pos_acitivity_search_product_stock
            /**
             * 创建 [SearchContent]
             */
            fun createContent(activity: Activity): SearchContent {
                val rootView = LayoutInflater.from(activity).inflate(layoutId, null)
                activity.setContentView(rootView)
                val shopContent = SearchContent(android.R.id.content, rootView);
                shopContent.setView(rootView)
                return shopContent
            }
        }
    }
}

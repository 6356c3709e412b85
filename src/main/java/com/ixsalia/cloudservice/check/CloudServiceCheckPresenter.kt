/*
 * Sends a cloud-service status request on the io scheduler, then turns the reply into at most one
 * LoginView call on the main thread. The choice depends on the parsed status code and on whether a
 * phone number is present. A failed reply shows its content as a toast and continues with a
 * placeholder whose status of -1 matches no branch, so no view method is called.
 */
package com.ixsalia.cloudservice.check

import android.annotation.SuppressLint
import android.text.TextUtils
import com.ixsalia.cloudservicefee.entity.CloudServiceCheck
import com.ixsalia.network.NetworkRequester
import com.ixsalia.pos.config.ServerConfig
import com.ixsalia.rhodolite.R
import com.ixsalia.util.common.JsonUtil
import com.ixsalia.util.common.ToastUtil
import com.ixsalia.util.network.response.NetworkResponse3
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.HashMap

class CloudServiceCheckPresenter(val view: LoginView) {

    @SuppressLint("CheckResult")
    fun checkCloudService() {
        Observable.fromCallable<NetworkResponse3> {
            val requestParam = HashMap<String, Any>()
            val requester = NetworkRequester()
            requester.request(requester.buildParams(requestParam), ServerConfig.ApiUrls.cloudServiceCheckUrl(), 1)
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val check: CloudServiceCheck = if (it.isSuccess()) {
                        // If parsing yields null, the !! throws inside the success consumer, and
                        // RxJava passes that to the error consumer below, which shows the generic
                        // status toast.
                        JsonUtil.fromJson(it.getContent(), CloudServiceCheck::class.java)!!
                    } else {
                        it.getContent().run { ToastUtil.showToast(this) }
                        CloudServiceCheck("", "", -1, -1, -1, -1)
                    }
                    if (check.status == 3) {
                        view.cloudServiceCheckPass()
                    } else {
                        // Status 3 has already passed regardless of phone. With a phone, 0 and 1
                        // both open the fee flow and 2 passes. Without one, 0 asks for
                        // authorization, 1 opens the fee flow and 2 asks to bind a phone, so
                        // status 2 with an empty phone calls cloudServiceBindPhone.
                        if (!TextUtils.isEmpty(check.phone)) {
                            when (check.status) {
                                0, 1 -> view.cloudServiceFee(check)
                                2 -> view.cloudServiceCheckPass()
                            }
                        } else {
                            when (check.status) {
                                0 -> view.cloudServiceAuthDialog(check)
                                1 -> view.cloudServiceFee(check)
                                2 -> view.cloudServiceBindPhone()
                            }
                        }
                    }
                }, {
                    ToastUtil.showToast(R.string.pos_toast_cloud_service_status_error)
                })
    }
}

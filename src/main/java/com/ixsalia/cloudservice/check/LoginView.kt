/*
 * Callbacks that CloudServiceCheckPresenter uses to report each cloud-service check outcome, on a
 * LifecycleView keyed by ActivityEvent.
 */
package com.ixsalia.cloudservice.check

import com.ixsalia.cloudservicefee.entity.CloudServiceCheck
import com.ixsalia.ui.LifecycleView
import com.trello.rxlifecycle2.android.ActivityEvent

interface LoginView : LifecycleView<ActivityEvent> {
    fun cloudServiceBindPhone()
    fun cloudServiceAuthDialog(check: CloudServiceCheck)
    fun cloudServiceCheckPass()
    fun cloudServiceFee(check: CloudServiceCheck)
}

/*
 * Lets code end any Service's session without knowing its concrete class.
 */
package registry

import android.app.Service

object ServiceRegistry {
    /**
     * Ends the service's session by stopping it, so its onDestroy releases what it holds.
     */
    fun unregister(service: Service) {
        service.stopSelf()
    }
}

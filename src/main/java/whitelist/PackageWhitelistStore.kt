/*
 * Holds the allowed package names in one observable StateFlow, empty at start.
 */
package whitelist

import kotlinx.coroutines.flow.MutableStateFlow

object PackageWhitelistStore {
    /**
     * The package names the embedding app allows; the projection ends in any other.
     */
    val packageWhitelist = MutableStateFlow<Set<String>>(emptySet())
}

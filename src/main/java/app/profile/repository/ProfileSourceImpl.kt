/*
 * Implements ProfileSource by handing each fetchProfile call straight to the ProfileDataSource and
 * returning its Result unchanged.
 */
package app.profile.repository

import result.Result
import profiledata.ProfileDataSource
import profiledomain.Profile
import profiledomain.ProfileError

class ProfileSourceImpl(
    private val dataSource: ProfileDataSource
) : ProfileSource {
    override fun fetchProfile(profile: Profile): Result<ProfileError, Unit> {
        return dataSource.fetchProfile(profile)
    }
}

/*
 * Contract for fetching a profile, yielding either a ProfileError or Unit.
 */
package app.profile.repository

import result.Result
import profiledomain.Profile
import profiledomain.ProfileError

interface ProfileSource {
    fun fetchProfile(profile: Profile): Result<ProfileError, Unit>
}

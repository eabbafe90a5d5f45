package usecase

import common.result.Result
import failure.SignOutError
import preferences.SessionPreferences

/** Signs the user out of this app: the stored sign-in is dropped. */
class SignOutUseCase(private val sessionPreferences: SessionPreferences) {
    operator fun invoke(): Result<SignOutError, Unit> {
        sessionPreferences.setAuthState(null)
        return Result.Success(Unit)
    }
}

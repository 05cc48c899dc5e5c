/*
 * Packages everything prepareNow needs into a callable object, so a share-preparation trigger can
 * be passed around as a plain () -> Unit. The constructor captures the coroutine scope, session,
 * album code and the Compose states for the share settings and for the preparation result. Each
 * invoke forwards them unchanged to prepareNow. Because the states are held by reference,
 * prepareNow reads and writes their current values at call time, not values copied at
 * construction.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.qualazo.sharedcloudalbum.core.ApiShareResult
import com.qualazo.sharedcloudalbum.core.SessionStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class PrepareNowAction(
    private val scope: CoroutineScope,
    private val prepareJob: MutableState<Job?>,
    private val prepareRevision: MutableIntState,
    private val session: SessionStore,
    private val albumCode: String,
    private val prepareError: MutableState<String?>,
    private val isPreparing: MutableState<Boolean>,
    private val hasDeadline: MutableState<Boolean>,
    private val deadlineMillis: MutableState<Long>,
    private val allowJoin: MutableState<Boolean>,
    private val needApprove: MutableState<Boolean>,
    private val preparedShare: MutableState<ApiShareResult?>,
    private val role: MutableState<InitialRole>,
    private val hasPassword: MutableState<Boolean>,
    private val isDirty: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Every call hands over the same holder objects, so repeated calls share one prepareJob, one
     * prepareRevision and one set of result states.
     */
    override fun invoke() {
        prepareNow(
            scope = scope,
            prepareJob = prepareJob,
            prepareRevision = prepareRevision,
            session = session,
            albumCode = albumCode,
            prepareError = prepareError,
            isPreparing = isPreparing,
            hasDeadline = hasDeadline,
            deadlineMillis = deadlineMillis,
            allowJoin = allowJoin,
            needApprove = needApprove,
            preparedShare = preparedShare,
            role = role,
            hasPassword = hasPassword,
            isDirty = isDirty
        )
    }
}

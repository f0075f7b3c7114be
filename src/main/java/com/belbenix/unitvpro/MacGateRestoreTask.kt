package com.belbenix.unitvpro

/**
 * Tenta restaurar os dados do DataHolder a partir do disco para dns/user/pass atuais da Activity.
 */
internal class MacGateRestoreTask(private val activity: MainActivity) {
    suspend operator fun invoke(): Boolean =
        activity.repository.tryRestoreDataHolderFromDisk(activity, activity.dns, activity.user, activity.pass)
}

/*
 * Turns a profile lookup result into a listener callback: on success each returned profile gets
 * its vid back from the uid map and is cached. Any requested vid that no returned profile covers
 * is added as a placeholder with a null uid.
 */
package com.galvivo.social

import androidx.collection.ArrayMap
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.protocol.socialapi.Users
import java.util.ArrayList

/**
 * GetProfiles 프로토콜의 응답을 처리하는 Handler
 * vid -> uid 변환 후 결과 처리 시 사용됨
 */
class GetProfilesResultHandler(
    private val listener: SocialHive.ProfileListener?,
    private val uidToVidMap: ArrayMap<String, String>,
    private val vidList: ArrayList<String>
    ) : (ResultAPI, Users, ArrayList<SocialHive.ProfileHive>) -> Unit {
    override fun invoke(resultApi: ResultAPI, users: Users, profileList: ArrayList<SocialHive.ProfileHive>) {
        if(resultApi.isFailure) {
            listener?.onProfile(ResultAPI(-8, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, users.response.errorMsg),null)
        }
        else if(profileList.size != uidToVidMap.size) {
            listener?.onProfile(ResultAPI(-1, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, "Response profile does not match vid count"),null)
        }
        else {
            val resList = arrayListOf<SocialHive.ProfileHive>()
            profileList.forEach {
                it.vid = uidToVidMap[it.uid]
                resList.add(it)
                // This mutates the caller's list, so afterwards vidList holds only the vids the
                // response did not cover, which are padded in below.
                vidList.remove(it.vid)
            }

            HiveUserCache.addProfiles(resList)

            if(!vidList.isEmpty()) {
                vidList.forEach {
                    resList.add(SocialHive.ProfileHive().apply {
                        vid = it
                        uid = null
                    })
                }
            }

            listener?.onProfile(ResultAPI(),resList)
        }
    }
}

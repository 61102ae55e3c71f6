/*
 * Keeps a maintenance countdown in whole seconds that the UI can observe, starting from the
 * model's remainingTime. Calling updateRemainingTime starts a coroutine in viewModelScope that
 * recomputes the value about once a second. The coroutine is cancelled with the view model.
 * Factory is the way to build the view model with a given MaintenanceModel.
 */
package com.galvivo.auth

import android.os.SystemClock

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras

import com.galvivo.auth.MaintenanceDialog.MaintenanceModel
import com.galvivo.logger.LoggerImpl

import kotlin.math.roundToInt

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class MaintenanceViewModel (val maintenanceModel: MaintenanceModel) : ViewModel() {
    private val _remainingTime = MutableLiveData<Int>()
    val remainingTime: LiveData<Int> get() = _remainingTime

    init {
        _remainingTime.value = maintenanceModel.remainingTime
    }

    fun updateRemainingTime() {
        viewModelScope.launch {
            try {
                // The end time is fixed once on the monotonic clock, so late ticks don't add up to
                // drift. For example, 90 seconds left at elapsed 10,000 ms gives an end of 100,000
                // ms.
                val maintenanceEndTime = SystemClock.elapsedRealtime() + checkNotNull(_remainingTime.value) *1000L
                // The loop stops only after a negative value has been posted, so the last value
                // observers see is below zero.
                while (checkNotNull(_remainingTime.value) >= 0) {
                    // 종료 시각 기준으로 남은 시간(초)을 다시 계산
                    delay(1000)
                    // Rounds to the nearest second, so 89,400 ms left is posted as 89.
                    _remainingTime.value = ((maintenanceEndTime - SystemClock.elapsedRealtime()) / 1000.0).roundToInt()
                }
            } catch (e: Throwable){
                LoggerImpl.w("[MaintenanceViewModel] updateRemainingTime() exception: ${e.message}")
            }
        }
    }

    class Factory(private val initMaintenanceModel: MaintenanceModel) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
            // Any other requested class is refused with an IllegalArgumentException.
            if (modelClass.isAssignableFrom(MaintenanceViewModel::class.java)) {
                return MaintenanceViewModel(initMaintenanceModel) as T
            }
            throw IllegalArgumentException("Unknown class $modelClass")
        }
    }

}

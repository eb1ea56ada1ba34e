package com.cylerex.media.projection.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MultiViewModel : ViewModel() {
    val multiItems = MutableLiveData<List<MultiViewItem>>()
}

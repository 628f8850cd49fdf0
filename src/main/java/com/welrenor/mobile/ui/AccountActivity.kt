package com.welrenor.mobile.ui

import android.app.Activity

class AccountActivity : Activity()

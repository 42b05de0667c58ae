package com.brireren.app

private const val TAG = "Lines"

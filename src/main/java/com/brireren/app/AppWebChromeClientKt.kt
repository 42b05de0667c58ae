package com.brireren.app

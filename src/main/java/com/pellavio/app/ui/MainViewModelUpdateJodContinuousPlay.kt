package com.pellavio.app.ui

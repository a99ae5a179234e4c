package com.pellavio.app.ui.screens

// STAND-IN: ML Kit face detection is not served by any registry here. This replaces the ML Kit
// backend of [FaceDetectionProvider].
package com.pellavio.app.facedetection

import javax.inject.Inject

class MlKitFaceDetectionProvider @Inject constructor() : FaceDetectionProvider

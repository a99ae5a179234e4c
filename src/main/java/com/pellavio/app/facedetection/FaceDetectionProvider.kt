package com.pellavio.app.facedetection

/**
 * Seam over the face-detection backend.
 *
 * Bound to [MlKitFaceDetectionProvider] in [FaceDetectionProviderModule].
 */
interface FaceDetectionProvider

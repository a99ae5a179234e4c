/*
 * Builds MainViewModel instances for dependency injection from twenty-nine javax.inject providers,
 * one per constructor dependency, and resolves them only when a view model is requested. The
 * constructor or the static create method stores the providers without calling them. get then asks
 * each provider for its object in a fixed order and hands the results to newInstance, which calls
 * the MainViewModel constructor with the same arguments in the same positions. newInstance can
 * also be called directly with ready-made objects, bypassing the providers. Between calls the
 * factory keeps only the stored providers, and each get produces a new MainViewModel.
 */
package com.pellavio.app.ui;

import android.content.Context;

import com.pellavio.app.MediaCache;
import com.pellavio.app.NotificationHelper;
import com.pellavio.app.ShortcutHelper;
import com.pellavio.app.backup.DriveBackupProvider;
import com.pellavio.app.backup.GoogleAuthProvider;
import com.pellavio.app.billing.BillingProvider;
import com.pellavio.app.cast.CastDiscoveryManager;
import com.pellavio.app.data.local.ContactDao;
import com.pellavio.app.data.local.GroupDao;
import com.pellavio.app.data.local.GroupSenderKeyDao;
import com.pellavio.app.data.local.MessageDao;
import com.pellavio.app.data.local.MusicMetadataDao;
import com.pellavio.app.data.local.PollDao;
import com.pellavio.app.data.local.StatusDao;
import com.pellavio.app.data.local.UserDao;
import com.pellavio.app.data.local.UserPreferencesRepository;
import com.pellavio.app.data.network.ApiService;
import com.pellavio.app.data.network.FallbackInterceptor;
import com.pellavio.app.data.network.GiphyService;
import com.pellavio.app.data.network.P2PMeshManager;
import com.pellavio.app.data.network.TokenManager;
import com.pellavio.app.data.network.TorProxyManager;
import com.pellavio.app.data.network.WebSocketManager;
import com.pellavio.app.facedetection.FaceDetectionProvider;
import com.pellavio.app.media.FfmpegProvider;
import com.pellavio.app.push.IrisConnection;
import com.pellavio.app.push.PushProvider;
import com.pellavio.app.segmentation.SegmentationProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class MainViewModel_Factory implements Factory<MainViewModel> {
  // This field and the seven after it hold providers for the com.pellavio.app.data.local types.
  // Like every field here, each is final, set once in the constructor, and not resolved until get
  // runs.
  private final Provider<ContactDao> contactDaoProvider;

  private final Provider<MessageDao> messageDaoProvider;

  private final Provider<UserDao> userDaoProvider;

  private final Provider<StatusDao> statusDaoProvider;

  private final Provider<PollDao> pollDaoProvider;

  private final Provider<GroupDao> groupDaoProvider;

  private final Provider<GroupSenderKeyDao> groupSenderKeyDaoProvider;

  private final Provider<MusicMetadataDao> musicMetadataDaoProvider;

  // Providers from here through tokenManagerProvider cover the data.network types and the
  // preferences repository. The factory never inspects what they return and only forwards it to
  // newInstance.
  private final Provider<ApiService> apiServiceProvider;

  private final Provider<GiphyService> giphyServiceProvider;

  private final Provider<WebSocketManager> webSocketManagerProvider;

  private final Provider<FallbackInterceptor> fallbackInterceptorProvider;

  private final Provider<TorProxyManager> torProxyManagerProvider;

  private final Provider<P2PMeshManager> p2pMeshManagerProvider;

  // The field is named after a prefsRepository role rather than its UserPreferencesRepository
  // type. The name matters only inside this class, because newInstance passes the value by
  // position.
  private final Provider<UserPreferencesRepository> prefsRepositoryProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<NotificationHelper> notificationHelperProvider;

  private final Provider<ShortcutHelper> shortcutHelperProvider;

  private final Provider<MediaCache> mediaCacheProvider;

  // This field, like pushProvider, googleAuthProvider, driveBackupProvider, faceDetectionProvider,
  // segmentationProvider and ffmpegProvider, is named after its type because that type already
  // ends in Provider. It is still a javax.inject Provider wrapping that type, so get calls get()
  // on it once to obtain the object itself.
  private final Provider<BillingProvider> billingProvider;

  private final Provider<CastDiscoveryManager> castDiscoveryManagerProvider;

  private final Provider<PushProvider> pushProvider;

  private final Provider<IrisConnection> irisConnectionProvider;

  private final Provider<GoogleAuthProvider> googleAuthProvider;

  private final Provider<DriveBackupProvider> driveBackupProvider;

  private final Provider<FaceDetectionProvider> faceDetectionProvider;

  // The field is typed SegmentationProvider rather than a concrete class. The object that get
  // receives is therefore decided by whatever binding exists for that type outside this class.
  private final Provider<SegmentationProvider> segmentationProvider;

  private final Provider<FfmpegProvider> ffmpegProvider;

  // Context comes last in every parameter list here and in the MainViewModel constructor call.
  // Keeping all these lists in the same order is what lets the positional calls line up.
  private final Provider<Context> contextProvider;

  // Only stores the providers and calls none of them, so building the factory does not depend on
  // any dependency being ready yet. No argument is checked for null, so a null provider shows up
  // only as a NullPointerException on the first call to get.
  public MainViewModel_Factory(Provider<ContactDao> contactDaoProvider,
      Provider<MessageDao> messageDaoProvider, Provider<UserDao> userDaoProvider,
      Provider<StatusDao> statusDaoProvider, Provider<PollDao> pollDaoProvider,
      Provider<GroupDao> groupDaoProvider, Provider<GroupSenderKeyDao> groupSenderKeyDaoProvider,
      Provider<MusicMetadataDao> musicMetadataDaoProvider, Provider<ApiService> apiServiceProvider,
      Provider<GiphyService> giphyServiceProvider,
      Provider<WebSocketManager> webSocketManagerProvider,
      Provider<FallbackInterceptor> fallbackInterceptorProvider,
      Provider<TorProxyManager> torProxyManagerProvider,
      Provider<P2PMeshManager> p2pMeshManagerProvider,
      Provider<UserPreferencesRepository> prefsRepositoryProvider,
      Provider<TokenManager> tokenManagerProvider,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<ShortcutHelper> shortcutHelperProvider, Provider<MediaCache> mediaCacheProvider,
      Provider<BillingProvider> billingProvider,
      Provider<CastDiscoveryManager> castDiscoveryManagerProvider, Provider<PushProvider> pushProvider,
      Provider<IrisConnection> irisConnectionProvider,
      Provider<GoogleAuthProvider> googleAuthProvider,
      Provider<DriveBackupProvider> driveBackupProvider,
      Provider<FaceDetectionProvider> faceDetectionProvider,
      Provider<SegmentationProvider> segmentationProvider, Provider<FfmpegProvider> ffmpegProvider,
      Provider<Context> contextProvider) {
    this.contactDaoProvider = contactDaoProvider;
    this.messageDaoProvider = messageDaoProvider;
    this.userDaoProvider = userDaoProvider;
    this.statusDaoProvider = statusDaoProvider;
    this.pollDaoProvider = pollDaoProvider;
    this.groupDaoProvider = groupDaoProvider;
    this.groupSenderKeyDaoProvider = groupSenderKeyDaoProvider;
    this.musicMetadataDaoProvider = musicMetadataDaoProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.giphyServiceProvider = giphyServiceProvider;
    this.webSocketManagerProvider = webSocketManagerProvider;
    this.fallbackInterceptorProvider = fallbackInterceptorProvider;
    this.torProxyManagerProvider = torProxyManagerProvider;
    this.p2pMeshManagerProvider = p2pMeshManagerProvider;
    this.prefsRepositoryProvider = prefsRepositoryProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.notificationHelperProvider = notificationHelperProvider;
    this.shortcutHelperProvider = shortcutHelperProvider;
    this.mediaCacheProvider = mediaCacheProvider;
    this.billingProvider = billingProvider;
    this.castDiscoveryManagerProvider = castDiscoveryManagerProvider;
    this.pushProvider = pushProvider;
    this.irisConnectionProvider = irisConnectionProvider;
    this.googleAuthProvider = googleAuthProvider;
    this.driveBackupProvider = driveBackupProvider;
    this.faceDetectionProvider = faceDetectionProvider;
    this.segmentationProvider = segmentationProvider;
    this.ffmpegProvider = ffmpegProvider;
    this.contextProvider = contextProvider;
  }

  // Asks each provider for its object in field order when a view model is requested and passes the
  // results straight to newInstance. The providers are asked again on every call, so whether two
  // view models share a dependency depends on how that dependency is bound, not on this factory.
  // If any provider throws, no MainViewModel is created and the exception reaches the caller.
  @Override
  public MainViewModel get() {
    return newInstance(contactDaoProvider.get(), messageDaoProvider.get(), userDaoProvider.get(), statusDaoProvider.get(), pollDaoProvider.get(), groupDaoProvider.get(), groupSenderKeyDaoProvider.get(), musicMetadataDaoProvider.get(), apiServiceProvider.get(), giphyServiceProvider.get(), webSocketManagerProvider.get(), fallbackInterceptorProvider.get(), torProxyManagerProvider.get(), p2pMeshManagerProvider.get(), prefsRepositoryProvider.get(), tokenManagerProvider.get(), notificationHelperProvider.get(), shortcutHelperProvider.get(), mediaCacheProvider.get(), billingProvider.get(), castDiscoveryManagerProvider.get(), pushProvider.get(), irisConnectionProvider.get(), googleAuthProvider.get(), driveBackupProvider.get(), faceDetectionProvider.get(), segmentationProvider.get(), ffmpegProvider.get(), contextProvider.get());
  }

  // Static entry point equivalent to the constructor. Each call returns a new factory holding the
  // given providers, unlike MlKitSegmentationProvider_Factory.create, which always returns the
  // same shared instance.
  public static MainViewModel_Factory create(Provider<ContactDao> contactDaoProvider,
      Provider<MessageDao> messageDaoProvider, Provider<UserDao> userDaoProvider,
      Provider<StatusDao> statusDaoProvider, Provider<PollDao> pollDaoProvider,
      Provider<GroupDao> groupDaoProvider, Provider<GroupSenderKeyDao> groupSenderKeyDaoProvider,
      Provider<MusicMetadataDao> musicMetadataDaoProvider, Provider<ApiService> apiServiceProvider,
      Provider<GiphyService> giphyServiceProvider,
      Provider<WebSocketManager> webSocketManagerProvider,
      Provider<FallbackInterceptor> fallbackInterceptorProvider,
      Provider<TorProxyManager> torProxyManagerProvider,
      Provider<P2PMeshManager> p2pMeshManagerProvider,
      Provider<UserPreferencesRepository> prefsRepositoryProvider,
      Provider<TokenManager> tokenManagerProvider,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<ShortcutHelper> shortcutHelperProvider, Provider<MediaCache> mediaCacheProvider,
      Provider<BillingProvider> billingProvider,
      Provider<CastDiscoveryManager> castDiscoveryManagerProvider, Provider<PushProvider> pushProvider,
      Provider<IrisConnection> irisConnectionProvider,
      Provider<GoogleAuthProvider> googleAuthProvider,
      Provider<DriveBackupProvider> driveBackupProvider,
      Provider<FaceDetectionProvider> faceDetectionProvider,
      Provider<SegmentationProvider> segmentationProvider, Provider<FfmpegProvider> ffmpegProvider,
      Provider<Context> contextProvider) {
    return new MainViewModel_Factory(contactDaoProvider, messageDaoProvider, userDaoProvider, statusDaoProvider, pollDaoProvider, groupDaoProvider, groupSenderKeyDaoProvider, musicMetadataDaoProvider, apiServiceProvider, giphyServiceProvider, webSocketManagerProvider, fallbackInterceptorProvider, torProxyManagerProvider, p2pMeshManagerProvider, prefsRepositoryProvider, tokenManagerProvider, notificationHelperProvider, shortcutHelperProvider, mediaCacheProvider, billingProvider, castDiscoveryManagerProvider, pushProvider, irisConnectionProvider, googleAuthProvider, driveBackupProvider, faceDetectionProvider, segmentationProvider, ffmpegProvider, contextProvider);
  }

  // Builds the view model from objects that are already resolved, and get delegates to this
  // method. The arguments reach the MainViewModel constructor in the order they arrive, so any
  // change to that constructor's parameters must be repeated here, in get, in create and in the
  // constructor above.
  public static MainViewModel newInstance(ContactDao contactDao, MessageDao messageDao,
      UserDao userDao, StatusDao statusDao, PollDao pollDao, GroupDao groupDao,
      GroupSenderKeyDao groupSenderKeyDao, MusicMetadataDao musicMetadataDao, ApiService apiService,
      GiphyService giphyService, WebSocketManager webSocketManager,
      FallbackInterceptor fallbackInterceptor, TorProxyManager torProxyManager,
      P2PMeshManager p2pMeshManager, UserPreferencesRepository prefsRepository,
      TokenManager tokenManager, NotificationHelper notificationHelper,
      ShortcutHelper shortcutHelper, MediaCache mediaCache, BillingProvider billingProvider,
      CastDiscoveryManager castDiscoveryManager, PushProvider pushProvider,
      IrisConnection irisConnection, GoogleAuthProvider googleAuthProvider,
      DriveBackupProvider driveBackupProvider, FaceDetectionProvider faceDetectionProvider,
      SegmentationProvider segmentationProvider, FfmpegProvider ffmpegProvider, Context context) {
    return new MainViewModel(contactDao, messageDao, userDao, statusDao, pollDao, groupDao, groupSenderKeyDao, musicMetadataDao, apiService, giphyService, webSocketManager, fallbackInterceptor, torProxyManager, p2pMeshManager, prefsRepository, tokenManager, notificationHelper, shortcutHelper, mediaCache, billingProvider, castDiscoveryManager, pushProvider, irisConnection, googleAuthProvider, driveBackupProvider, faceDetectionProvider, segmentationProvider, ffmpegProvider, context);
  }
}

/*
 * Performs field injection on a CarVoicePlaybackService that already exists, rather than passing
 * dependencies through a constructor. The constructor stores one provider per injectable field,
 * injectMembers asks each provider for a value and hands it to a matching static setter, and those
 * setters can also be called on their own with values supplied directly. Because the setters
 * assign the service's fields directly, those fields must stay non-private and visible from this
 * package, and each field name here must match the service.
 */
package com.pellavio.app;

import com.pellavio.app.data.local.ContactDao;
import com.pellavio.app.data.local.GroupDao;
import com.pellavio.app.data.local.GroupSenderKeyDao;
import com.pellavio.app.data.local.MessageDao;
import com.pellavio.app.data.network.WebSocketManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Silences unchecked and raw type warnings that the provider generics would otherwise raise.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class CarVoicePlaybackService_MembersInjector implements MembersInjector<CarVoicePlaybackService> {
  // Providers are held instead of values, so every injectMembers call fetches values afresh;
  // whether that means a new or a shared object depends on each binding's scope.
  private final Provider<MediaCache> mediaCacheProvider;

  private final Provider<GroupSenderKeyDao> groupSenderKeyDaoProvider;

  private final Provider<MessageDao> messageDaoProvider;

  private final Provider<WebSocketManager> webSocketManagerProvider;

  private final Provider<NotificationHelper> notificationHelperProvider;

  private final Provider<ContactDao> contactDaoProvider;

  private final Provider<GroupDao> groupDaoProvider;

  public CarVoicePlaybackService_MembersInjector(Provider<MediaCache> mediaCacheProvider,
      Provider<GroupSenderKeyDao> groupSenderKeyDaoProvider,
      Provider<MessageDao> messageDaoProvider, Provider<WebSocketManager> webSocketManagerProvider,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<ContactDao> contactDaoProvider, Provider<GroupDao> groupDaoProvider) {
    this.mediaCacheProvider = mediaCacheProvider;
    this.groupSenderKeyDaoProvider = groupSenderKeyDaoProvider;
    this.messageDaoProvider = messageDaoProvider;
    this.webSocketManagerProvider = webSocketManagerProvider;
    this.notificationHelperProvider = notificationHelperProvider;
    this.contactDaoProvider = contactDaoProvider;
    this.groupDaoProvider = groupDaoProvider;
  }

  // Static entry point that builds an injector from the seven providers, taking them in the same
  // order as the constructor does.
  public static MembersInjector<CarVoicePlaybackService> create(
      Provider<MediaCache> mediaCacheProvider,
      Provider<GroupSenderKeyDao> groupSenderKeyDaoProvider,
      Provider<MessageDao> messageDaoProvider, Provider<WebSocketManager> webSocketManagerProvider,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<ContactDao> contactDaoProvider, Provider<GroupDao> groupDaoProvider) {
    return new CarVoicePlaybackService_MembersInjector(mediaCacheProvider, groupSenderKeyDaoProvider, messageDaoProvider, webSocketManagerProvider, notificationHelperProvider, contactDaoProvider, groupDaoProvider);
  }

  // Reads each provider once per instance in a fixed order and writes the value at once; if a
  // provider throws, the fields before it are already set and the ones after it stay untouched.
  @Override
  public void injectMembers(CarVoicePlaybackService instance) {
    injectMediaCache(instance, mediaCacheProvider.get());
    injectGroupSenderKeyDao(instance, groupSenderKeyDaoProvider.get());
    injectMessageDao(instance, messageDaoProvider.get());
    injectWebSocketManager(instance, webSocketManagerProvider.get());
    injectNotificationHelper(instance, notificationHelperProvider.get());
    injectContactDao(instance, contactDaoProvider.get());
    injectGroupDao(instance, groupDaoProvider.get());
  }

  // Each static setter writes exactly one field of the given instance with the given value and
  // does nothing else, so it can be used without an injector.
  public static void injectMediaCache(CarVoicePlaybackService instance, MediaCache mediaCache) {
    instance.mediaCache = mediaCache;
  }

  public static void injectGroupSenderKeyDao(CarVoicePlaybackService instance,
      GroupSenderKeyDao groupSenderKeyDao) {
    instance.groupSenderKeyDao = groupSenderKeyDao;
  }

  public static void injectMessageDao(CarVoicePlaybackService instance, MessageDao messageDao) {
    instance.messageDao = messageDao;
  }

  public static void injectWebSocketManager(CarVoicePlaybackService instance,
      WebSocketManager webSocketManager) {
    instance.webSocketManager = webSocketManager;
  }

  public static void injectNotificationHelper(CarVoicePlaybackService instance,
      NotificationHelper notificationHelper) {
    instance.notificationHelper = notificationHelper;
  }

  public static void injectContactDao(CarVoicePlaybackService instance, ContactDao contactDao) {
    instance.contactDao = contactDao;
  }

  public static void injectGroupDao(CarVoicePlaybackService instance, GroupDao groupDao) {
    instance.groupDao = groupDao;
  }
}

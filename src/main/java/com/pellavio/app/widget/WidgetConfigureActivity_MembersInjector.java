/*
 * Fills a WidgetConfigureActivity's contactDao and groupDao fields after the activity already
 * exists. injectMembers pulls one value from each stored provider and writes it into the target
 * through the static helpers. Other code can also call these helpers directly to set a single
 * field.
 */
package com.pellavio.app.widget;

import com.pellavio.app.data.local.ContactDao;
import com.pellavio.app.data.local.GroupDao;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WidgetConfigureActivity_MembersInjector implements MembersInjector<WidgetConfigureActivity> {
  private final Provider<ContactDao> contactDaoProvider;

  private final Provider<GroupDao> groupDaoProvider;

  public WidgetConfigureActivity_MembersInjector(Provider<ContactDao> contactDaoProvider,
      Provider<GroupDao> groupDaoProvider) {
    this.contactDaoProvider = contactDaoProvider;
    this.groupDaoProvider = groupDaoProvider;
  }

  public static MembersInjector<WidgetConfigureActivity> create(
      Provider<ContactDao> contactDaoProvider, Provider<GroupDao> groupDaoProvider) {
    return new WidgetConfigureActivity_MembersInjector(contactDaoProvider, groupDaoProvider);
  }

  @Override
  public void injectMembers(WidgetConfigureActivity instance) {
    // The DAOs are assigned straight to the fields, so those fields cannot be private in
    // WidgetConfigureActivity. The contact DAO is set first, then the group DAO.
    injectContactDao(instance, contactDaoProvider.get());
    injectGroupDao(instance, groupDaoProvider.get());
  }

  public static void injectContactDao(WidgetConfigureActivity instance, ContactDao contactDao) {
    instance.contactDao = contactDao;
  }

  public static void injectGroupDao(WidgetConfigureActivity instance, GroupDao groupDao) {
    instance.groupDao = groupDao;
  }
}

/*
 * Fills a ContactWidgetProvider's contactDao and groupDao fields after the object already exists.
 * injectMembers pulls one value from each stored provider and writes it into the target through
 * the static helpers. Other code can also call these helpers directly to set a single field.
 */
package com.pellavio.app.widget;

import com.pellavio.app.data.local.ContactDao;
import com.pellavio.app.data.local.GroupDao;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ContactWidgetProvider_MembersInjector implements MembersInjector<ContactWidgetProvider> {
  private final Provider<ContactDao> contactDaoProvider;

  private final Provider<GroupDao> groupDaoProvider;

  public ContactWidgetProvider_MembersInjector(Provider<ContactDao> contactDaoProvider,
      Provider<GroupDao> groupDaoProvider) {
    this.contactDaoProvider = contactDaoProvider;
    this.groupDaoProvider = groupDaoProvider;
  }

  public static MembersInjector<ContactWidgetProvider> create(
      Provider<ContactDao> contactDaoProvider, Provider<GroupDao> groupDaoProvider) {
    return new ContactWidgetProvider_MembersInjector(contactDaoProvider, groupDaoProvider);
  }

  @Override
  public void injectMembers(ContactWidgetProvider instance) {
    // The DAOs are assigned straight to the fields, so those fields cannot be private in
    // ContactWidgetProvider. The contact DAO is set first, then the group DAO.
    injectContactDao(instance, contactDaoProvider.get());
    injectGroupDao(instance, groupDaoProvider.get());
  }

  public static void injectContactDao(ContactWidgetProvider instance, ContactDao contactDao) {
    instance.contactDao = contactDao;
  }

  public static void injectGroupDao(ContactWidgetProvider instance, GroupDao groupDao) {
    instance.groupDao = groupDao;
  }
}

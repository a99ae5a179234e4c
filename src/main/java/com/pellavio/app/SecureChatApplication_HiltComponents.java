/*
 * Declares the app's Hilt component tree as nested classes under a holder that cannot be
 * instantiated. SingletonC is the root Component, and each Subcomponent is attached to its parent
 * by a builder module that names it in subcomponents and binds its Builder to the matching Hilt
 * builder interface, which Hilt's component managers use to create children. The tree runs from
 * singleton to activity-retained and service, from activity-retained to activity and view model,
 * from activity to fragment and view, and from fragment to view-with-fragment. Each component
 * implements the injector interfaces of the Android classes it injects, so where a class is listed
 * decides which bindings and scope it sees.
 */
package com.pellavio.app;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import com.pellavio.app.backup.DriveBackupProviderModule;
import com.pellavio.app.backup.GoogleAuthProviderModule;
import com.pellavio.app.billing.BillingProviderModule;
import com.pellavio.app.di.AudiusModule;
import com.pellavio.app.di.DatabaseModule;
import com.pellavio.app.di.NetworkModule;
import com.pellavio.app.facedetection.FaceDetectionProviderModule;
import com.pellavio.app.media.FfmpegProviderModule;
import com.pellavio.app.push.IrisPushReceiver_GeneratedInjector;
import com.pellavio.app.push.PushProviderModule;
import com.pellavio.app.segmentation.SegmentationProviderModule;
import com.pellavio.app.ui.MainViewModel_HiltModules;
import com.pellavio.app.ui.viewmodel.MusicSearchViewModel_HiltModules;
import com.pellavio.app.widget.ContactWidgetProvider_GeneratedInjector;
import com.pellavio.app.widget.WidgetConfigureActivity_GeneratedInjector;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

public final class SecureChatApplication_HiltComponents {
  /**
   * Private constructor keeps this class a namespace only.
   */
  private SecureChatApplication_HiltComponents() {
  }

  @dagger.Module(
      subcomponents = ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Installed in SingletonC, so the activity-retained component is built from the application-wide
   * graph and sees all singleton bindings.
   */
  @dagger.Module(
      subcomponents = ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Also installed in SingletonC, so services get a ServiceScoped component directly under the
   * root, not under any activity.
   */
  @dagger.Module(
      subcomponents = ServiceC.class
  )
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * Installed in ActivityC, so plain views get a child of the activity component and can reach
   * activity bindings.
   */
  @dagger.Module(
      subcomponents = ViewC.class
  )
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Activity component; MainActivity and WidgetConfigureActivity are injected here through their
   * injector interfaces. Its builder modules make fragments and views its children, and its entry
   * points let Hilt fetch those builders and the default view model factories from an activity.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  @ActivityScoped
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      WidgetConfigureActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Holds the SavedStateHandle module and the view model key modules for MainViewModel and
   * MusicSearchViewModel, whose binds modules sit in ViewModelC; its builder modules make it the
   * parent of both ActivityC and ViewModelC.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          MainViewModel_HiltModules.KeyModule.class,
          MusicSearchViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Fragment component with no injector interfaces of its own; its single module makes
   * ViewWithFragmentC its child.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  @FragmentScoped
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  @dagger.Module(
      subcomponents = FragmentC.class
  )
  abstract static class FragmentCBuilderModule {
    @Binds
    abstract FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Service component with no modules of its own; CarVoicePlaybackService, LetheFcmService,
   * NotificationHandler and WebSocketKeepaliveService are injected here, so the values
   * NotificationHandler_MembersInjector sets come from bindings visible to this component and to
   * SingletonC.
   */
  @Subcomponent
  @ServiceScoped
  public abstract static class ServiceC implements CarVoicePlaybackService_GeneratedInjector,
      LetheFcmService_GeneratedInjector,
      NotificationHandler_GeneratedInjector,
      WebSocketKeepaliveService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  @Component(
      modules = {
          ApplicationContextModule.class,
          AudiusModule.class,
          BillingProviderModule.class,
          CacheMaintenanceWorker_HiltModule.class,
          ContactRequestWorker_HiltModule.class,
          DatabaseModule.class,
          DriveBackupProviderModule.class,
          FaceDetectionProviderModule.class,
          FfmpegProviderModule.class,
          GoogleAuthProviderModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          HiltWrapper_WorkerFactoryModule.class,
          NetworkModule.class,
          PushProviderModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          SegmentationProviderModule.class,
          SpeedTestWorker_HiltModule.class,
          WebSocketReconnectWorker_HiltModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements CarAppEntryPoint,
      MarkAsReadReceiver_GeneratedInjector,
      MessageReplyReceiver_GeneratedInjector,
      SecureChatApplication_GeneratedInjector,
      IrisPushReceiver_GeneratedInjector,
      ContactWidgetProvider_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  /**
   * View component under ActivityC; it declares no modules and no injector interfaces, so it
   * offers only what the activity and its ancestors bind.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * View model component; its binds modules pair with the key modules in ActivityRetainedC, and
   * HiltViewModelFactory reads the view model bindings through ViewModelFactoriesEntryPoint.
   */
  @Subcomponent(
      modules = {
          MainViewModel_HiltModules.BindsModule.class,
          MusicSearchViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class
      }
  )
  @ViewModelScoped
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Installed in ActivityRetainedC, so view model components are children of the activity-retained
   * component and not of an activity.
   */
  @dagger.Module(
      subcomponents = ViewModelC.class
  )
  abstract static class ViewModelCBuilderModule {
    @Binds
    abstract ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  @dagger.Module(
      subcomponents = ViewWithFragmentC.class
  )
  abstract static class ViewWithFragmentCBuilderModule {
    @Binds
    abstract ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  @Subcomponent
  @ViewScoped
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }
}

/*
 * Declares the Dagger component tree for the app as nested types, from the application-wide
 * SingletonC down to per-view components. SingletonC installs AppModule plus the builder modules
 * for ActivityRetainedC and ServiceC; ActivityRetainedC in turn installs builders for ActivityC
 * and ViewModelC, ActivityC installs builders for FragmentC and ViewC, and FragmentC installs the
 * builder for ViewWithFragmentC. Each builder module binds a child's concrete Builder to a library
 * builder interface, which the parent exposes through an entry point so the library's component
 * managers can create children without naming these classes. Each component carries its own scope
 * annotation, so scoped objects are shared only within that component instance.
 */
package com.gallenex.app;

import com.gallenex.app.di.AppModule;
import com.gallenex.app.service.CaptureService_GeneratedInjector;
import com.gallenex.app.ui.MainActivity_GeneratedInjector;
import com.gallenex.app.ui.viewmodel.CameraViewModel_HiltModules;
import com.gallenex.app.ui.viewmodel.DslrWarningsViewModel_HiltModules;
import com.gallenex.app.ui.viewmodel.HomeViewModel_HiltModules;
import com.gallenex.app.ui.viewmodel.LogViewModel_HiltModules;
import com.gallenex.app.ui.viewmodel.MainScreenViewModel_HiltModules;
import com.gallenex.app.ui.viewmodel.PermissionsViewModel_HiltModules;
import com.gallenex.app.ui.viewmodel.TokenViewModel_HiltModules;
import com.gallenex.app.ui.viewmodel.ViewfinderViewModel_HiltModules;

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
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

/**
 * Acts purely as a namespace for the nested modules and components.
 */
public final class TimelapseApplication_HiltComponents {
  /**
   * The private constructor keeps the holder from being instantiated.
   */
  private TimelapseApplication_HiltComponents() {
  }

  /**
   * Listing ServiceC under subcomponents makes it a child of whichever component installs this
   * module, which here is SingletonC.
   */
  @dagger.Module(
      subcomponents = TimelapseApplication_HiltComponents.ServiceC.class
  )
  abstract interface ServiceCBuilderModule {
    /**
     * Lets code that asks for ServiceComponentBuilder receive ServiceC.Builder; SingletonC's
     * ServiceComponentBuilderEntryPoint relies on this binding existing.
     */
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * Makes ActivityRetainedC a child of SingletonC, the only component that lists this module.
   */
  @dagger.Module(
      subcomponents = TimelapseApplication_HiltComponents.ActivityRetainedC.class
  )
  abstract interface ActivityRetainedCBuilderModule {
    /**
     * Backs the ActivityRetainedComponentBuilder that SingletonC hands out through its
     * retained-component builder entry point.
     */
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC, so each ActivityC is created beneath an activity-retained
   * component.
   */
  @dagger.Module(
      subcomponents = TimelapseApplication_HiltComponents.ActivityC.class
  )
  abstract interface ActivityCBuilderModule {
    /**
     * Supplies the ActivityComponentBuilder that ActivityRetainedC exposes through
     * ActivityComponentBuilderEntryPoint.
     */
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Also installed in ActivityRetainedC, so ViewModelC and ActivityC are sibling children of the
   * same parent.
   */
  @dagger.Module(
      subcomponents = TimelapseApplication_HiltComponents.ViewModelC.class
  )
  abstract interface ViewModelCBuilderModule {
    /**
     * Hands ViewModelC.Builder out under the ViewModelComponentBuilder type.
     */
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Installed in ActivityC, making ViewC a child of the activity component.
   */
  @dagger.Module(
      subcomponents = TimelapseApplication_HiltComponents.ViewC.class
  )
  abstract interface ViewCBuilderModule {
    /**
     * Backs the ViewComponentBuilder reached through ActivityC's ViewComponentBuilderEntryPoint.
     */
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Installed in ActivityC, making FragmentC a child of the activity component.
   */
  @dagger.Module(
      subcomponents = TimelapseApplication_HiltComponents.FragmentC.class
  )
  abstract interface FragmentCBuilderModule {
    /**
     * Backs the FragmentComponentBuilder reached through ActivityC's
     * FragmentComponentBuilderEntryPoint.
     */
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Installed only in FragmentC, so ViewWithFragmentC always sits under a fragment component.
   */
  @dagger.Module(
      subcomponents = TimelapseApplication_HiltComponents.ViewWithFragmentC.class
  )
  abstract interface ViewWithFragmentCBuilderModule {
    /**
     * Backs the builder that FragmentC exposes through ViewWithFragmentComponentBuilderEntryPoint.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * A Hilt-maintained {@link dagger.hilt.DefineComponent}. Owns singleton scoped objects.
   * <p>
   * This component is created from {@link TimelapseApplication}.
   */
  @Component(
      modules = {
          AppModule.class,
          ApplicationContextModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements TimelapseApplication_GeneratedInjector,
      AppModule.ConfigRepositoryEntryPoint,
      AppModule.RemoteLoggerEntryPoint,
      AppModule.TokenRepositoryEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      GeneratedComponent,
      SingletonComponent {
  }

  @Subcomponent
  @ServiceScoped
  public abstract static class ServiceC implements CaptureService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    /**
     * This Builder is what ServiceCBuilderModule binds to ServiceComponentBuilder.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Each of the eight view models listed here by KeyModule also appears in ViewModelC by
   * BindsModule; keep the two lists paired when adding or removing a view model.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          CameraViewModel_HiltModules.KeyModule.class,
          DslrWarningsViewModel_HiltModules.KeyModule.class,
          HomeViewModel_HiltModules.KeyModule.class,
          LogViewModel_HiltModules.KeyModule.class,
          MainScreenViewModel_HiltModules.KeyModule.class,
          PermissionsViewModel_HiltModules.KeyModule.class,
          TokenViewModel_HiltModules.KeyModule.class,
          ViewfinderViewModel_HiltModules.KeyModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    // Bound to ActivityRetainedComponentBuilder by ActivityRetainedCBuilderModule.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Implements MainActivity_GeneratedInjector, so MainActivity is injected from this
   * activity-scoped component, which also supplies the default view model factories.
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
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      GeneratedComponent {
    // Bound to ActivityComponentBuilder by ActivityCBuilderModule.
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  @Subcomponent(
      modules = {
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          CameraViewModel_HiltModules.BindsModule.class,
          DslrWarningsViewModel_HiltModules.BindsModule.class,
          HomeViewModel_HiltModules.BindsModule.class,
          LogViewModel_HiltModules.BindsModule.class,
          MainScreenViewModel_HiltModules.BindsModule.class,
          PermissionsViewModel_HiltModules.BindsModule.class,
          TokenViewModel_HiltModules.BindsModule.class,
          ViewfinderViewModel_HiltModules.BindsModule.class
      }
  )
  @ViewModelScoped
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    // Bound to ViewModelComponentBuilder by ViewModelCBuilderModule.
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Implements no fragment injector interface, so it supplies fragment-level factories and the
   * child builder but injects no specific fragment class.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  @FragmentScoped
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    /**
     * Bound to FragmentComponentBuilder by FragmentCBuilderModule.
     */
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Has no modules, so a ViewC only inherits bindings from its ActivityC parent.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewC implements ViewComponent,
      GeneratedComponent {
    /**
     * Bound to ViewComponentBuilder by ViewCBuilderModule.
     */
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  @Subcomponent
  @ViewScoped
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    /**
     * Bound to ViewWithFragmentComponentBuilder by ViewWithFragmentCBuilderModule.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }
}

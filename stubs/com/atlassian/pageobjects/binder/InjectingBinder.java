// Stand-in for the outside library com.atlassian.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.pageobjects.binder;

import com.atlassian.pageobjects.DelayedBinder;
import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.ProductInstance;
import com.atlassian.pageobjects.TestedProduct;
import com.atlassian.pageobjects.elements.ElementBy;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.WebDriverElement;
import com.atlassian.pageobjects.elements.timeout.DefaultTimeouts;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import com.atlassian.pageobjects.elements.timeout.Timeouts;
import com.atlassian.pageobjects.inject.InjectionContext;
import com.atlassian.webdriver.AtlassianWebDriver;
import org.openqa.selenium.By;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The page binder and injection context of a tested product. Objects are looked up among the registered
 * ones by type; any other type is constructed on demand through its Inject-marked or no-argument
 * constructor and has its members injected.
 */
public class InjectingBinder implements PageBinder, InjectionContext {
    private final Map<Class<?>, Object> registered = new LinkedHashMap<>();
    private final TestedProduct<?> product;
    private final Timeouts timeouts = new DefaultTimeouts();

    public InjectingBinder(TestedProduct<?> product) {
        this.product = product;
        AtlassianWebDriver driver = product.getTester().getDriver();
        register(product.getClass(), product);
        register(TestedProduct.class, product);
        register(product.getTester().getClass(), product.getTester());
        register(AtlassianWebDriver.class, driver);
        register(Timeouts.class, timeouts);
        register(PageElementFinder.class, new PageElementFinder(driver, timeouts));
        register(ProductInstance.class, product.getProductInstance());
        register(InjectingBinder.class, this);
    }

    /** Makes the instance the one injected for its type and the types it implements. */
    public InjectingBinder register(Class<?> type, Object instance) {
        registered.put(type, instance);
        return this;
    }

    @Override
    public <T> T getInstance(Class<T> type) {
        Object known = registered.get(type);
        if (known == null) {
            known = registered.values().stream().filter(type::isInstance).findFirst().orElse(null);
        }
        if (known != null) {
            return type.cast(known);
        }
        T created = construct(type, new Object[0]);
        injectMembers(created);
        return created;
    }

    @Override
    public void injectMembers(Object target) {
        for (Class<?> c : hierarchy(target.getClass())) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                if (hasInject(field)) {
                    set(field, target, getInstance(field.getType()));
                } else if (field.isAnnotationPresent(ElementBy.class) && get(field, target) == null) {
                    By locator = By.cssSelector(field.getAnnotation(ElementBy.class).cssSelector());
                    set(field, target, new WebDriverElement(product.getTester().getDriver(), null, locator, null,
                            TimeoutType.DEFAULT, timeouts));
                }
            }
        }
    }

    @Override
    public <P> P bind(Class<P> pageClass, Object... args) {
        return delayedBind(pageClass, args).bind();
    }

    @Override
    public <P extends Page> P navigateToAndBind(Class<P> pageClass, Object... args) {
        DelayedBinder<P> binder = delayedBind(pageClass, args);
        product.getTester().gotoUrl(product.getProductInstance().getBaseUrl() + binder.get().getUrl());
        return binder.bind();
    }

    @Override
    public <P> DelayedBinder<P> delayedBind(Class<P> pageClass, Object... args) {
        return new DelayedBinder<P>() {
            private P instance;

            @Override
            public P get() {
                if (instance == null) {
                    instance = construct(pageClass, args == null ? new Object[0] : args);
                    injectMembers(instance);
                }
                return instance;
            }

            @Override
            public P bind() {
                P page = get();
                // Only the WaitUntil-marked methods run on binding in this stub, superclass
                // methods first; the library's binder also runs the page object's Init and
                // ValidateState methods.
                runAll(page, WaitUntil.class);
                return page;
            }
        };
    }

    /**
     * Constructs through the constructor taking the given arguments or, with none given, through the
     * Inject-marked (else no-argument) constructor, whose parameters are looked up.
     */
    private <T> T construct(Class<T> type, Object[] args) {
        try {
            Constructor<?> constructor;
            if (args.length > 0) {
                constructor = matching(type, args);
            } else {
                constructor = injectConstructor(type);
                args = Arrays.stream(constructor.getParameterTypes()).map(this::getInstance).toArray();
            }
            constructor.setAccessible(true);
            return type.cast(constructor.newInstance(args));
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + type.getName(), e);
        }
    }

    private static Constructor<?> injectConstructor(Class<?> type) {
        Constructor<?> noArgs = null;
        for (Constructor<?> c : type.getDeclaredConstructors()) {
            if (hasInject(c)) {
                return c;
            }
            if (c.getParameterCount() == 0) {
                noArgs = c;
            }
        }
        if (noArgs == null) {
            throw new IllegalStateException(type.getName() + " has neither an @Inject nor a no-argument constructor");
        }
        return noArgs;
    }

    private static Constructor<?> matching(Class<?> type, Object[] args) {
        outer:
        for (Constructor<?> c : type.getDeclaredConstructors()) {
            Class<?>[] parameterTypes = c.getParameterTypes();
            if (parameterTypes.length != args.length) {
                continue;
            }
            for (int i = 0; i < args.length; i++) {
                if (!accepts(parameterTypes[i], args[i])) {
                    continue outer;
                }
            }
            return c;
        }
        throw new IllegalStateException("No constructor of " + type.getName() + " takes " + Arrays.toString(args));
    }

    private static boolean accepts(Class<?> parameterType, Object arg) {
        if (arg == null) {
            return !parameterType.isPrimitive();
        }
        if (parameterType.isPrimitive()) {
            return java.lang.invoke.MethodType.methodType(parameterType).wrap().returnType().isInstance(arg);
        }
        return parameterType.isInstance(arg);
    }

    private static void runAll(Object page, Class<? extends Annotation> marker) {
        for (Class<?> c : hierarchy(page.getClass())) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(marker)) {
                    try {
                        method.setAccessible(true);
                        method.invoke(page);
                    } catch (InvocationTargetException e) {
                        throw rethrow(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /** The class and its superclasses, the topmost first. */
    private static Deque<Class<?>> hierarchy(Class<?> type) {
        Deque<Class<?>> classes = new ArrayDeque<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            classes.addFirst(c);
        }
        return classes;
    }

    private static boolean hasInject(AccessibleObject member) {
        for (Annotation a : member.getAnnotations()) {
            if (a.annotationType().getSimpleName().equals("Inject")) {
                return true;
            }
        }
        return false;
    }

    private static Object get(Field field, Object target) {
        try {
            field.setAccessible(true);
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object target, Object value) {
        try {
            field.setAccessible(true);
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RuntimeException rethrow(Throwable cause) {
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return new IllegalStateException(cause);
    }
}

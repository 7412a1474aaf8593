/*
 * Serves as the invocation handler behind a dynamically proxied REST interface. Each call to an
 * interface method becomes an HTTP request whose URL or body is built from the method's GET/POST
 * annotation, its name and its arguments, and whose last argument must be an ICallback. The
 * request runs on the request executor through RequestRunnable, and results reach the callback on
 * the response executor. When the device is offline, a GET is answered from the URL-keyed cache if
 * caching was enabled. getResponse, shared with RequestRunnable, turns response bytes into the
 * callback's type.
 */
package com.bratelor.anandaR.rest;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.bratelor.anandaR.helper.Cache;
import com.bratelor.anandaR.helper.JsonHelper;
import com.bratelor.anandaR.helper.NetworkHelper;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.googlecode.gentyref.GenericTypeReflector;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

import javax.inject.Named;

public class RestClient<T> implements InvocationHandler, RestFactory.IRestClient<T> {
    String serverBaseUrl;
    Executor responseExecutor;
    Executor requestExecutor;
    /**
     * Used by invoke to recognize settings calls on the proxy, so that they are answered locally
     * instead of becoming requests.
     */
    Method getRestClientSettingsMethod;
    ProgressDialog progressDialog;
    /**
     * Constant query parameters filled in through RestClientSettings; stays null until the first
     * one is added.
     */
    ArrayList<Pair> additionalParams;
    Cache<byte[]> cache;
    Context context;

    public RestClient(String url, Context context) {
        this.serverBaseUrl = url;
        this.context = context;
        try {
            getRestClientSettingsMethod = RestFactory.IRestClient.class.getMethod("getRestClientSettings");
        } catch (Exception e) {
        }
    }

    public void enableCaching() {
        // Each call replaces the cache instance, and it reads the context's cache directory, so
        // context must be non-null.
        this.cache = new Cache<>(1024 * 1024 * 2, 1024 * 1024 * 8L, context.getCacheDir());
    }

    public void setRequestExecutor(Executor requestExecutor) {
        this.requestExecutor = requestExecutor;
    }

    public void setResponseExecutor(Executor responseExecutor) {
        this.responseExecutor = responseExecutor;
    }

    private StringBuilder setAdditionalParams(StringBuilder postfix) {
        if (additionalParams != null) {
            for (Pair param : additionalParams) {
                addParam(postfix, param.key, param.value);
            }
        }
        return postfix;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // getRestClientSettings is a method of the proxy too, so it is routed back to this object
        // and returns the settings wrapper.
        if (method.equals(getRestClientSettingsMethod)) {
            return getRestClientSettingsMethod.invoke(this, args);
        }
        StringBuilder reqStringBuilder = new StringBuilder();

        Class<?>[] typeArray = method.getParameterTypes();
        if (typeArray.length == 0) {
            throw new Exception("Last method parameter have to be Callback<Type>");
        }

        // The callback is taken from the last declared parameter; a method without parameters, or
        // a null callback, fails before any request is built.
        final ICallback<?> callback = (ICallback) args[typeArray.length - 1];
        if (callback == null) {
            throw new Exception("Last method parameter have to be Callback<Type>");
        }

        String reqType = "GET";
        String pathTemplate = null;
        POST postAnnotation = method.getAnnotation(POST.class);
        GET getAnnotation = method.getAnnotation(GET.class);
        // A method with both annotations is treated as POST; one with neither stays GET with no
        // template.
        if (postAnnotation != null) {
            reqType = "POST";
            pathTemplate = postAnnotation.value();
        } else if (getAnnotation != null) {
            pathTemplate = getAnnotation.value();
        }
        StringBuilder requestContent = new StringBuilder();
        String contentType = null;
        String url = null;

        // Without a template, the URL is the base URL plus the Java method name, and the arguments
        // become query parameters for GET or a JSON body for POST.
        if (pathTemplate == null || "".equals(pathTemplate)) {
            HashMap<String, Object> params = new HashMap<>();
            Annotation[][] paramsAnnotations = method.getParameterAnnotations();
            Object singleObject = null;
            // The loop stops before the last parameter, the callback. An @Named argument is stored
            // under its name, and an unnamed one is kept as the whole body only when it is the
            // sole argument besides the callback, as in save(item, cb). Other unnamed arguments
            // are dropped.
            for (int i = 0; i < paramsAnnotations.length - 1; i++) {
                Annotation[] singleParamAnnotations = paramsAnnotations[i];
                boolean isNamed = false;
                for (Annotation currentAnnotation : singleParamAnnotations) {
                    if (currentAnnotation.annotationType() == Named.class) {
                        Named namedAnnotation = (Named) currentAnnotation;
                        String name = namedAnnotation.value();
                        params.put(name, args[i]);
                        isNamed = true;
                        break;
                    }
                }
                if (!isNamed) {
                    if (args.length == 2) {
                        singleObject = args[i];
                        break;
                    }
                }
            }

            if (postAnnotation == null) {
                // Iteration is over a HashMap, so parameter order in the query or body does not
                // follow declaration order.
                for (String key : params.keySet()) {
                    Object value = params.get(key);
                    // A List value repeats its key once per element, e.g. ids=[1,2] gives
                    // &ids=1&ids=2.
                    if (value instanceof List) {
                        List<?> valueList = (List<?>) value;
                        for (Object listValue : valueList) {
                            append(reqStringBuilder, key, listValue.toString());
                        }
                    } else {
                        append(reqStringBuilder, key, value.toString());
                    }
                }
                if (reqStringBuilder.length() != 0) {
                    // append prefixes each pair with '&', so the first one is swapped for '?':
                    // "&a=1&b=x" becomes "?a=1&b=x".
                    reqStringBuilder.setCharAt(0, '?');
                }
                url = serverBaseUrl + method.getName() + reqStringBuilder.toString();
            } else {
                reqType = "POST";
                contentType = "application/json";
                ObjectMapper mapper = JsonHelper.getObjectMapper();
                String jsonValue;
                // A single unnamed argument is serialized as the entire JSON body; otherwise a
                // JSON object is assembled from the named arguments, each value serialized by
                // Jackson.
                if (singleObject != null) {
                    jsonValue = mapper.writeValueAsString(singleObject);
                    requestContent.append(jsonValue);
                } else {
                    requestContent.append('{');
                    for (String key : params.keySet()) {
                        Object value = params.get(key);
                        jsonValue = mapper.writeValueAsString(value);
                        requestContent.append('"');
                        requestContent.append(key);
                        requestContent.append('"');
                        requestContent.append(':');
                        requestContent.append(jsonValue);
                        requestContent.append(',');
                    }
                    if (params.size() > 0) {
                        // Drops the trailing comma: {"a":1,"b":"x", becomes {"a":1,"b":"x", and
                        // then gets its closing brace; with no parameters the body is just {}.
                        requestContent.setLength(requestContent.length() - 1);
                    }
                    requestContent.append('}');
                }
                // Here reqStringBuilder is still empty, so the constant parameters start a fresh
                // query string with '?'.
                url = serverBaseUrl + method.getName() + setAdditionalParams(reqStringBuilder).toString();
            }
        } else {
            Object[] namedParams = new Object[args.length - 1];
            for (int i = 0; i < args.length - 1; i++) {
                // Numbers are passed as strings so MessageFormat prints them raw, e.g. 1234 as
                // 1234 rather than the locale-grouped 1,234.
                namedParams[i] = args[i] instanceof Number ? args[i].toString() : args[i];
            }
            String formattedStr = MessageFormat.format(pathTemplate, namedParams);
            if (getAnnotation != null) {
                reqStringBuilder.append(formattedStr);
                setAdditionalParams(reqStringBuilder);
            } else if (postAnnotation != null) {
                // For POST the formatted template becomes the body, the URL stays the bare base
                // URL, and contentType remains null.
                requestContent.append(formattedStr);
            }
            url = serverBaseUrl + reqStringBuilder.toString();
        }

        Log.d("REST", reqType + " " + url);
        String content = requestContent.toString();
        if (content.length() > 0) {
            Log.d("REST", content);
        }
        // Default executors are created lazily on the first call and then kept for later calls.
        if (requestExecutor == null) {
            requestExecutor = new BackgroundExecutor();
        }
        if (responseExecutor == null) {
            responseExecutor = new MainThreadExecutor();
        }

        // When online, the dialog is shown here and hidden by RequestRunnable. The proxy always
        // returns null, so interface methods should return void or a reference type, never a
        // primitive.
        if (NetworkHelper.isConnected(context)) {
            if (progressDialog != null) {
                progressDialog.show();
            }

            RequestRunnable<? extends ICallback<?>, ?> requestRunnable = new RequestRunnable<>(url, reqType, requestContent.toString(), contentType, callback, responseExecutor, progressDialog);
            requestRunnable.cache = cache;
            requestExecutor.execute(requestRunnable);

            return null;
        } else {
            // Offline GETs look up the cache with the same full URL that RequestRunnable stored
            // under; offline POSTs fail at once.
            if (reqType.equals("GET")) {
                if (cache == null) {
                    responseExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailed(new IOException("Not connected to network and cache is unavailable"));
                        }
                    });
                    return null;
                }
                byte[] byteResponse = cache.get(url);
                if (byteResponse == null) {
                    responseExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailed(new IOException("Not connected to network and cache miss"));
                        }
                    });
                } else {
                    try {
                        // On a cache hit, parsing runs on the calling thread, and only delivery is
                        // moved to the response executor.
                        final Object response = getResponse(callback, byteResponse);
                        responseExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                CallbackHelper helper = new CallbackHelper();
                                helper.run(response, callback);
                            }
                        });
                    } catch (final Exception e) {
                        responseExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null) {
                                    progressDialog.hide();
                                }
                                callback.onFailed(e);
                            }
                        });
                    }
                }
            } else {
                responseExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailed(new IOException("Not connected to network"));
                    }
                });
            }
            return null;
        }
    }

    private void append(StringBuilder reqStringBuilder, String key, String value) throws Exception {
        reqStringBuilder.append('&');
        reqStringBuilder.append(URLEncoder.encode(key, "UTF-8"));
        reqStringBuilder.append('=');
        reqStringBuilder.append(URLEncoder.encode(value, "UTF-8"));
    }

    /**
     * Returns the first type argument of the first parameterized interface that the class itself
     * declares, e.g. User for a class implementing ICallback<User>. Superclasses are not searched,
     * and null means none was found.
     */
    public static Type getGenericType(Class<?> myClass) {
        Type types[] = myClass.getGenericInterfaces();
        for (Type type : types) {
            if (type instanceof ParameterizedType) {
                ParameterizedType pType = (ParameterizedType) type;
                Type[] genericTypes = pType.getActualTypeArguments();
                return genericTypes[0];
            }
        }
        return null;
    }

    protected static <T> T getResponse(ICallback<T> callback, byte[] content) throws Exception {
        String s = new String(content, "utf-8");
        // Resolves what the callback's concrete class binds ICallback's T to, so the callback must
        // be declared with a concrete type argument.
        Type genericResponseType = GenericTypeReflector.getTypeParameter(callback.getClass(), ICallback.class.getTypeParameters()[0]);
        ObjectMapper mapper = JsonHelper.getObjectMapper();
        Class<?> modelBase = callback.getModelBaseClass();
        JavaType javaType = mapper.getTypeFactory().constructType(genericResponseType);

        // With a model-base class, the response type is cast to Class for ModelBuilder, so it must
        // then be a plain class and not a parameterized type.
        return modelBase == null ?
                mapper.<T>readValue(s, javaType) :
                (T) ModelBuilder.build(s, modelBase, (Class) genericResponseType);
    }

    /**
     * An empty builder gets '?'. Otherwise a '&' is added unless the builder already ends in '?':
     * "" becomes "?k=v", and "x?a=1" becomes "x?a=1&k=v".
     */
    private RestClient addParam(StringBuilder sb, String key, String value) {
        if (sb.length() == 0) {
            sb.append('?');
        } else if (sb.charAt(sb.length() - 1) != '?') {
            sb.append('&');
        }
        try {
            sb.append(URLEncoder.encode(key, "UTF-8"));
            sb.append('=');
            sb.append(URLEncoder.encode(value, "UTF-8"));
        } catch (Exception e) {
        }
        return this;
    }

    @Override
    public RestClientSettings<T> getRestClientSettings() {
        return new RestClientSettings<T>(this);
    }
}

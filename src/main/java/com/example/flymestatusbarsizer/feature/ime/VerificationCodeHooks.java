/*
 * Hooks the telephony SMS dispatch method so that each delivery with an OK result can copy a code
 * into the clipboard before the original dispatch goes on. install finds the method by name and
 * parameter types and intercepts it once per process. The hook reads the handler's mContext,
 * checks the IME config flags, and passes the PDUs and format to extractCode, which searches the
 * joined message text. Whatever happens in the hook, chain.proceed runs afterwards, so delivery
 * itself is not changed.
 */
package com.example.flymestatusbarsizer.feature.ime;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.telephony.SmsMessage;

import com.example.flymestatusbarsizer.FlymeStatusBarSizer;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 短信验证码自动复制。拦截收到短信时的分发过程，从正文中提取验证码并
 * 写入剪贴板。
 */
public final class VerificationCodeHooks {

    /**
     * A run of 4 to 8 digits with no digit on either side; "12345" matches, while a 10-digit run
     * gives no match at all.
     */
    private static final Pattern CODE_PATTERN = Pattern.compile("(?<![0-9])[0-9]{4,8}(?![0-9])");
    /**
     * Matches the Chinese terms for verification, dynamic or check code, with whitespace allowed
     * between the characters and punctuation allowed before the last one.
     */
    private static final Pattern CODE_KEYWORD_PATTERN =
            Pattern.compile("(?:验\\s*证|动\\s*态|校\\s*验)[\\s、，,。:：;；\\-—_]*码");
    /**
     * Number of characters searched after, then before, each keyword match.
     */
    private static final int KEYWORD_CODE_WINDOW = 32;

    /**
     * Set only after the hook is in place, so a failed install can be tried again on a later call.
     */
    private static boolean installed;

    private VerificationCodeHooks() {}

    public static void install(FlymeStatusBarSizer owner, ClassLoader classLoader) {
        if (owner == null || classLoader == null || installed) {
            return;
        }
        try {
            Class<?> inboundHandlerClass =
                    Class.forName("com.android.internal.telephony.InboundSmsHandler", false, classLoader);
            Method method = findDispatchMethod(inboundHandlerClass);
            if (method == null) {
                throw new NoSuchMethodException("dispatchSmsDeliveryIntent");
            }
            method.setAccessible(true);
            // Errors while capturing are caught inside the hook so they never stop the SMS from
            // being dispatched.
            owner.intercept(method, chain -> {
                try {
                    Context context;
                    Object contextValue = FlymeStatusBarSizer.getFieldCompat(chain.getThisObject(), "mContext");
                    if (contextValue instanceof Context) {
                        context = (Context) contextValue;
                    } else {
                        context = null;
                    }
                    // Arguments 0, 1 and 2 are the PDU array, the format string and the result
                    // code, as checked by findDispatchMethod; only RESULT_OK leads to a copy.
                    int resultCode = (int) chain.getArg(2);
                    if (resultCode == Activity.RESULT_OK) {
                        FlymeStatusBarSizer.ImeConfigSnapshot config =
                                FlymeStatusBarSizer.loadImeConfig(null);
                        if (config != null && config.enabled
                                && config.imeVerificationCodeAutoCopyEnabled) {
                            String code = extractCode((byte[][]) chain.getArg(0), (String) chain.getArg(1));
                            // The clipboard is only written when a code was found and mContext
                            // held a Context.
                            if (code != null && context != null) {
                                ClipboardManager cm = (ClipboardManager) context.getSystemService(
                                        Context.CLIPBOARD_SERVICE);
                                if (cm != null) {
                                    cm.setPrimaryClip(ClipData.newPlainText("验证码", code));
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    FlymeStatusBarSizer.logImeWarning(
                            "Failed to capture incoming SMS verification code", t);
                }
                return chain.proceed();
            });
            installed = true;
        } catch (Throwable t) {
            FlymeStatusBarSizer.logImeWarning(
                    "Failed to hook inbound SMS dispatch for verification codes", t);
        }
    }

    /**
     * Matches on the name, the count of 7 parameters and six of their types, the fourth type left
     * unchecked; the first declared method that fits is returned.
     */
    private static Method findDispatchMethod(Class<?> inboundHandlerClass) {
        for (Method method : inboundHandlerClass.getDeclaredMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if ("dispatchSmsDeliveryIntent".equals(method.getName())
                    && params.length == 7
                    && params[0] == byte[][].class
                    && params[1] == String.class
                    && params[2] == int.class
                    && params[4] == boolean.class
                    && params[5] == int.class
                    && params[6] == long.class) {
                return method;
            }
        }
        return null;
    }

    private static String extractCode(byte[][] pdus, String format) {
        if (pdus == null || format == null) {
            return null;
        }
        // Bodies of all PDUs are joined so a message split into several parts is searched as one
        // text; PDUs that don't parse or have no body are skipped.
        StringBuilder body = new StringBuilder();
        for (byte[] pdu : pdus) {
            SmsMessage message = SmsMessage.createFromPdu(pdu, format);
            if (message != null && message.getMessageBody() != null) {
                body.append(message.getMessageBody());
            }
        }
        String text = body.toString();
        Matcher keywordMatcher = CODE_KEYWORD_PATTERN.matcher(text);
        // For each keyword in order, the first code within 32 characters after it wins, otherwise
        // the last code within 32 characters before it; e.g. "验证码：482913" yields 482913, and
        // "123456 为您的验证码" yields 123456.
        while (keywordMatcher.find()) {
            int end = Math.min(text.length(), keywordMatcher.end() + KEYWORD_CODE_WINDOW);
            Matcher digitsAfter = CODE_PATTERN.matcher(text.substring(keywordMatcher.end(), end));
            if (digitsAfter.find()) {
                return digitsAfter.group();
            }
            int start = Math.max(0, keywordMatcher.start() - KEYWORD_CODE_WINDOW);
            Matcher digitsBefore = CODE_PATTERN.matcher(text.substring(start, keywordMatcher.start()));
            String lastBefore = null;
            while (digitsBefore.find()) {
                lastBefore = digitsBefore.group();
            }
            if (lastBefore != null) {
                return lastBefore;
            }
        }
        // When no keyword has a code near it, the first 4 to 8 digit run anywhere in the text is
        // used, or null when there is none.
        Matcher fallback = CODE_PATTERN.matcher(text);
        return fallback.find() ? fallback.group() : null;
    }
}

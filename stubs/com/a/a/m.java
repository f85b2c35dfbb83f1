package com.a.a;

/** Volley's response listeners under the names the code calls. */
public class m {
    public interface b<T> {
        void a(T response);
    }

    public interface a_2 {
        void a(r error);
    }
}

package app.ui;

import b.b.a.a.LogHelper;

import com.dallafen.masa2017.MoviesOneRunTimeActivity;

public class MoviesErrorListener2 implements b.b.b.o.a {
    @Override
    public void a(b.b.b.s error) {
        // Errors are only logged under the "mylog" tag; nothing is shown.
        LogHelper.log(error, LogHelper.format("Volley error : "), "mylog");
    }

    public MoviesErrorListener2(MoviesOneRunTimeActivity activity) {

    }
}

/*
 * Shows the camera address saved under "ipcamara" in the private Confyiscript preferences and
 * saves the one typed. When the save button is tapped, it stores the trimmed text, commits it,
 * shows a toast and closes the screen.
 */
package com.alvomex.yiscriptconf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Settings screen: shows the camera address stored as "ipcamara" in the Confyiscript
 * preferences and saves the one typed. MainActivity reads it back in cargarPreferencias.
 */
public class ConfActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conf);

        final SharedPreferences prefs =
                getSharedPreferences("Confyiscript", Context.MODE_PRIVATE);
        final EditText editIPcamara = findViewById(R.id.editIPcamara);
        // When nothing was saved yet the field shows "Sin Asignar", so saving without editing
        // stores that text as the address.
        editIPcamara.setText(prefs.getString("ipcamara", "Sin Asignar"));

        Button btnGuardar = findViewById(R.id.btnGuardar);
        btnGuardar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ipcamara", editIPcamara.getText().toString().trim());
                // commit writes before finish runs, so the main screen can read the new address as
                // soon as it comes back.
                editor.commit();
                Toast.makeText(getBaseContext(), "Guardando Configuración", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}

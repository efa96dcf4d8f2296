/*
 * Start screen with two buttons, each launching a different activity.
 */
package pelnerel.v1.app.lps.pelnerel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class MainActivity extends Activity implements View.OnClickListener {
	protected Button standardImplBtn;
	protected Button statePreservingImplBtn;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        standardImplBtn = findViewById(R.id.standardImplBtn);
        statePreservingImplBtn = findViewById(R.id.statePreservingImplBtn);

        standardImplBtn.setOnClickListener(this);
        statePreservingImplBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Chooses the target by comparing the clicked view's identity with the stored button
        // references.
        if (v == standardImplBtn) {
            Intent intent = new Intent(this, StandardImplActivity.class);
            startActivity(intent);
        } else if (v == statePreservingImplBtn) {
            Intent intent = new Intent(this, PelnerelMobileActivity.class);
            startActivity(intent);
        }
    }
}

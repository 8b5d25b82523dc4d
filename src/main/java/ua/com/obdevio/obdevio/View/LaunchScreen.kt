/*
 * Splash screen that paints the title in a gradient from plDarkBlue to plBlue. After one second it
 * opens BottomNavActivity and finishes itself, so Back cannot return to it.
 */
package ua.com.obdevio.obdevio.View

import android.content.Intent
import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import ua.com.obdevio.obdevio.R

class LaunchScreen : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch_screen)

        val launchTextView = findViewById<TextView>(R.id.launchTextView)

        // The gradient runs from (0,0) to (text width, text size), a diagonal across the text;
        // past that, CLAMP keeps the end colour.
        val width = launchTextView.paint.measureText("Poem Library")
        val textShader = LinearGradient(0f, 0f, width, launchTextView.textSize,
            ResourcesCompat.getColor(resources, R.color.plDarkBlue, null), ResourcesCompat.getColor(resources, R.color.plBlue, null), Shader.TileMode.CLAMP)

        val paint = launchTextView.paint
        paint.shader = textShader

        val handler = Handler()
        handler.postDelayed({
            val intent = Intent(this, BottomNavActivity::class.java)
            startActivity(intent)
            // finish removes the splash from the back stack.
            finish()
        }, 1000)
    }
}

/*
 * Fills a five-card home grid from the shared DataHolder catalogue and opens the matching screens
 * when a card is clicked. buildExploreRandomMovies picks random movies outside adult categories,
 * and applyExploreGridUi puts them on the first three cards. The fourth card opens series, and the
 * fifth opens adult movies only after a four-digit PIN is checked against shared preferences.
 * onNewIntent can jump straight to a live channel. The companion object builds a device identifier
 * from a network interface's hardware address, or else from the Android ID.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Handler
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.media3.exoplayer.ExoPlayer
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.ViewTarget
import java.net.NetworkInterface
import java.util.Collections
import java.util.HashSet

class MainActivity : AppCompatActivity() {
    private lateinit var handler: Handler
    /**
     * Starts on the explore tab; onNewIntent moves it to the live tab when a known channel id
     * arrives.
     */
    private var activeTabId: Int = R.id.tab_explore

    /**
     * Collects the ids of categories that isAdultCategory flags, keeps only movies whose category
     * is outside that set, and caps the sample size at the pool size. For example, count 3 with 2
     * eligible movies asks randomSample for 2.
     */
    private fun buildExploreRandomMovies(count: Int): List<VodStream> {
        val vodCats = DataHolder.vodCategories

        val restrictedIds = HashSet<String>().apply {
            vodCats.forEach {
                if (isAdultCategory(it.categoryName)) add(it.categoryId)
            }
        }

        // The capacity of at least 16 only sizes the list; it does not limit how many movies are
        // kept.
        val eligible = ArrayList<VodStream>(
            DataHolder.allMovies.size.coerceAtLeast(16)
        )

        DataHolder.allMovies.forEach {
            // Movies without a category id are dropped, not treated as unrestricted.
            val categoryId = it.categoryId ?: return@forEach
            if (categoryId !in restrictedIds) {
                eligible.add(it)
            }
        }

        val limit = count.coerceAtMost(eligible.size)
        return randomSample(eligible, limit)
    }

    /**
     * Expects exactly five views in each list: indices 0 to 2 take the sampled movies, 3 is the
     * series entry and 4 is the PIN-guarded adult entry. Movies past index 2 are ignored.
     */
    private fun applyExploreGridUi(randomMovies: List<VodStream>) {
        val vodCats = DataHolder.vodCategories
        val posters = getPosterViews()
        val cards = getCardViews()
        val titles = getTitleViews()

        // Os três primeiros cards recebem filmes aleatórios
        randomMovies.forEachIndexed { i, item ->
            if (i < 3) {
                loadImage(item.streamIcon, posters[i])
                titles[i].text = item.name
                cards[i].setOnClickListener { openMovieDetails(item) }
            }
        }
        // Clears the cards left without a movie, so images and click handlers from an earlier call
        // are not left behind. With 1 movie, cards 1 and 2 are cleared; with 3 or more, this range
        // is empty.
        for (emptyIdx in randomMovies.size until 3) {
            posters[emptyIdx].setImageDrawable(null)
            titles[emptyIdx].text = ""
            cards[emptyIdx].setOnClickListener(null)
        }

        posters[3].setImageResource(R.drawable.seriesbanner)
        titles[3].text = "Séries"
        cards[3].setOnClickListener {
            val intent = Intent(this, SeriesCategoryActivity::class.java).apply {
                putExtra("CATEGORY_ID", "0")
                putExtra("CATEGORY_NAME", "Categorias")
            }
            startActivity(intent)
        }

        posters[4].setImageResource(R.drawable.adultos)
        titles[4].text = "Adultos"
        cards[4].setOnClickListener {
            showParentalLockDialog {
                // The adult category is looked up only after the PIN succeeds. If no category
                // matches, "-1" is sent as the id.
                val adultCategory = vodCats.firstOrNull { isAdultCategory(it.categoryName) }
                val intent = Intent(this, MovieCategoryActivity::class.java).apply {
                    putExtra("CATEGORY_ID", adultCategory?.categoryId ?: "-1")
                    putExtra("CATEGORY_NAME", "Adultos")
                }
                startActivity(intent)
            }
        }
    }

    private fun showParentalLockDialog(onSuccess: () -> Unit) {
        val view = LayoutInflater.from(this).inflate(R.layout.layout_parental_control, null)
        // Not cancelable, so only the confirm and cancel buttons close the dialog.
        val dialog = AlertDialog.Builder(this).setView(view).setCancelable(false).create()

        val digits = listOf<EditText>(
            view.findViewById(R.id.pin_1),
            view.findViewById(R.id.pin_2),
            view.findViewById(R.id.pin_3),
            view.findViewById(R.id.pin_4)
        )

        digits.forEachIndexed { i, editText ->
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                // Moves focus forward once a field holds one character. The last field keeps
                // focus, and deleting a character never moves focus back.
                override fun afterTextChanged(s: Editable?) {
                    // Avança o foco para o próximo dígito do PIN
                    if (s?.length == 1 && i < digits.size - 1) {
                        digits[i + 1].requestFocus()
                    }
                }
            })
        }

        view.findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            // Joins the four fields in order; empty fields add nothing, so typing 1 and 2 in the
            // first two fields gives "12".
            val clavePai = digits.joinToString("") { it.text.toString() }
            val prefs = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE)
            // The PIN is read from ADULT_PASS in APP_PREFS; the literal default applies only when
            // no value has been stored.
            val senhaCorreta = prefs.getString("ADULT_PASS", "0000")
            if (clavePai == senhaCorreta) {
                dialog.dismiss()
                onSuccess()
            } else {
                Toast.makeText(this, "Senha incorreta", Toast.LENGTH_SHORT).show()
                // Clearing fires afterTextChanged with length 0, so focus does not jump, and the
                // next line returns it to the first digit.
                digits.forEach { it.text.clear() }
                digits[0].requestFocus() }
        }
        view.findViewById<Button>(R.id.btn_cancel).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Fills up to five cards in order and ignores items past index 4. Cards 3 and 4 use the first
     * backdrop entry when one exists, and otherwise the stream icon. Cards beyond the item count
     * keep whatever they showed before.
     */
    private fun populateFromVod(items: List<VodStream>) {
        val posters = getPosterViews()
        val cards = getCardViews()
        val titles = getTitleViews()
        items.forEachIndexed { i, item ->
            if (i < posters.size) {
                val imgUrl = if (i >= 3 &&
                    !item.backdropPath.isNullOrEmpty()
                ) item.backdropPath[0] else item.streamIcon
                loadImage(imgUrl, posters[i])
                titles[i].text = item.name
                cards[i].setOnClickListener { openMovieDetails(item) }
            }
        }
    }

    /**
     * Loads asynchronously with center crop and a cross-fade; callers ignore the returned target.
     */
    private fun loadImage(url: String, iv: ImageView): ViewTarget<ImageView, Drawable> =
        Glide.with(this).load(url)
            .centerCrop()
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(iv)

    /**
     * Looked up again on each call. The same index in the poster, card and title lists always
     * refers to the same card.
     */
    private fun getPosterViews() = listOf<ImageView>(
        findViewById(R.id.poster1),
        findViewById(R.id.poster2),
        findViewById(R.id.poster3),
        findViewById(R.id.poster4),
        findViewById(R.id.poster5)
    )

    private fun getCardViews() = listOf<CardView>(
        findViewById(R.id.card1),
        findViewById(R.id.card2),
        findViewById(R.id.card3),
        findViewById(R.id.card4),
        findViewById(R.id.card5)
    )

    private fun getTitleViews() = listOf<TextView>(
        findViewById(R.id.tv_title1),
        findViewById(R.id.tv_title2),
        findViewById(R.id.tv_title3),
        findViewById(R.id.tv_title4),
        findViewById(R.id.tv_title5)
    )

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending callback and message on this handler before the
        // player is released.
        handler.removeCallbacksAndMessages(null)
        player?.release()
    }

    companion object {
        /**
         * Returned when no better identifier is found, and also rejected if an interface reports
         * it.
         */
        private const val DEFAULT_MAC = "02:00:00:00:00:00"

        fun getMacAddress(context: Context): String {
            // Tentativa 1 – interfaces físicas de rede (wlan0 / eth0)
            try {
                val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
                for (networkInterface in interfaces) {
                    // Only interfaces named wlan0 or eth0 are used, matched without regard to
                    // case.
                    if (!networkInterface.name.equals("wlan0", true) &&
                        !networkInterface.name.equals("eth0", true)
                    ) continue

                    val macBytes = networkInterface.hardwareAddress ?: continue
                    val sb = StringBuilder()
                    for (b in macBytes) {
                        // Each byte becomes two uppercase hex digits and a colon; a negative byte
                        // is formatted as unsigned, so -1 gives "FF:".
                        sb.append(String.format("%02X:", b))
                    }
                    // Drops the trailing colon, so six bytes give 17 characters.
                    if (sb.isNotEmpty()) sb.deleteCharAt(sb.length - 1)

                    val mac = sb.toString().uppercase()
                    // The first qualifying interface with a usable address wins, and the scan ends
                    // there.
                    if (mac != DEFAULT_MAC && mac.isNotEmpty()) {
                        return mac
                    }
                }
            } catch (_: Exception) {
                // ignora e cai para a tentativa seguinte
            }

            // Tentativa 2 – Android ID formatado como MAC

            return try {
                val androidId = Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
                // This return leaves the whole function, not just the try expression.
                if (androidId.isNullOrEmpty()) return DEFAULT_MAC
                // Removes non-hex characters, uppercases, pads to 12 and keeps the last 12, then
                // groups into pairs. For example, "ab12" becomes "AB1200000000" and then
                // "AB:12:00:00:00:00". A 16-digit id keeps only its last 12 digits.
                androidId
                    .replace(Regex("[^A-Fa-f0-9]"), "")
                    .uppercase()
                    .let { clean ->
                        val padded = clean.padEnd(12, '0').takeLast(12)
                        padded.chunked(2).joinToString(":")
                    }
            } catch (_: Exception) {
                // Any failure reading the Android ID also falls back to the default.
                DEFAULT_MAC
            }
        }
    }

    private fun openTvPlayer(channel: LiveStream) {
        // Pauses local playback before handing off to the player screen; the launcher must already
        // be registered.
        player?.playWhenReady = false
        val intent = Intent(this, TvPlayerActivity::class.java).apply {
            putExtra("STREAM_ID", channel.streamId)
            putExtra("CHANNEL_NAME", channel.name)
        }
        tvPlayerLauncher.launch(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent or a missing extra both give -1, which skips the switch.
        val incomingChannelId = intent?.getIntExtra("PLAY_CHANNEL_ID", -1) ?: -1
        if (incomingChannelId != -1) {
            // Needs allChannels to be initialized first; an id that matches no channel is silently
            // ignored.
            allChannels.find { it.streamId == incomingChannelId }?.let { channel ->
                activeTabId = R.id.tab_live
                showTvLayout()
                selectTab(findViewById<View>(R.id.tab_live))
                playChannel(channel)
            }
        }
    }

    private lateinit var tvPlayerLauncher: ActivityResultLauncher<Intent>
    /**
     * Nullable, so pausing and releasing use safe calls and do nothing when no player exists.
     */
    private var player: ExoPlayer? = null
    private lateinit var allChannels: List<LiveStream>
}

/*
 * Builds the client's whole screen tree in code and drives it from the login view model's flows. A
 * vertical root holds three weighted hosts (auth, lobby, map), and only the visible ones share the
 * height. onCreate starts the state collectors and the subscription check. Only a passing check
 * starts the boot: update check, patcher and login-list fetch run in order, then the Service
 * screen shows, or the Login screen if there is exactly one connection. The map HUD is built once,
 * on the first map entry. Keys such as loadedMapName, attachedKey and boundMiniMapKey turn
 * repeated state deliveries into no-ops, and the many nullable HUD fields stay null until then, so
 * callers reach them with safe calls.
 */
package net.telvetra.client

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.telvetra.client.audio.BgmPlayer
import net.telvetra.client.audio.WavSoundPlayer
import net.telvetra.client.data.ClientInfoParser
import net.telvetra.client.data.MissingResourceTracker
import net.telvetra.client.data.MobCompendiumRepository
import net.telvetra.client.data.MsgStringTable
import net.telvetra.client.data.NavigationRepository
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.data.master.MasterApiClient
import net.telvetra.client.model.CharacterInfo
import net.telvetra.client.net.CashShopPackets
import net.telvetra.client.net.MapLiveState
import net.telvetra.client.render.EmotionFxController
import net.telvetra.client.render.EntityChatRoomController
import net.telvetra.client.render.EntityController
import net.telvetra.client.render.EntityShopSignController
import net.telvetra.client.render.GroundItemController
import net.telvetra.client.render.Level99AuraController
import net.telvetra.client.render.LockOnFxController
import net.telvetra.client.render.MapAmbient
import net.telvetra.client.render.MapGlView
import net.telvetra.client.render.PvpCircleFxController
import net.telvetra.client.render.StrFxController
import net.telvetra.client.screens.LoginUiState
import net.telvetra.client.screens.LoginViewModel
import net.telvetra.client.sprite.CursorSpriteCache
import net.telvetra.client.sprite.ItemInfoRepository
import net.telvetra.client.ui.AdaptiveBasicInfoOverlay
import net.telvetra.client.ui.AdaptiveLoginPanel
import net.telvetra.client.ui.AdaptiveStatusOverlay
import net.telvetra.client.ui.AlertBoxOverlay
import net.telvetra.client.ui.BattlePadOverlay
import net.telvetra.client.ui.CardGetOverlay
import net.telvetra.client.ui.CartOverlay
import net.telvetra.client.ui.CashShopIconOverlay
import net.telvetra.client.ui.CashShopOverlay
import net.telvetra.client.ui.ChaosQuickTrayOverlay
import net.telvetra.client.ui.CharSelectPanel
import net.telvetra.client.ui.ChatBoxOverlay
import net.telvetra.client.ui.ChatRoomCreateOverlay
import net.telvetra.client.ui.ChatRoomOverlay
import net.telvetra.client.ui.CompendiumOverlay
import net.telvetra.client.ui.CreateCharPanel
import net.telvetra.client.ui.EmotionOverlay
import net.telvetra.client.ui.EntityDialogOverlay
import net.telvetra.client.ui.EquipmentOverlay
import net.telvetra.client.ui.GameOptionsOverlay
import net.telvetra.client.ui.GoogleAuthBar
import net.telvetra.client.ui.GuildCompanionOverlay
import net.telvetra.client.ui.GuildHelperOverlay
import net.telvetra.client.ui.GuildOverlay
import net.telvetra.client.ui.HotkeyOverlay
import net.telvetra.client.ui.InventoryOverlay
import net.telvetra.client.ui.ItemInfoOverlay
import net.telvetra.client.ui.ItemObtainOverlay
import net.telvetra.client.ui.ItemSelectionOverlay
import net.telvetra.client.ui.LevelUpButton
import net.telvetra.client.ui.LoadingOverlay
import net.telvetra.client.ui.MiniMapOverlay
import net.telvetra.client.ui.NavigationOverlay
import net.telvetra.client.ui.NpcDialogOverlay
import net.telvetra.client.ui.NpcStoreOverlay
import net.telvetra.client.ui.PartyHelperOverlay
import net.telvetra.client.ui.PartyOverlay
import net.telvetra.client.ui.PvPCountOverlay
import net.telvetra.client.ui.PvPTimerOverlay
import net.telvetra.client.ui.QuestOverlay
import net.telvetra.client.ui.QuestStatusOverlay
import net.telvetra.client.ui.RoWindowChrome
import net.telvetra.client.ui.ServerPanel
import net.telvetra.client.ui.ServicePanel
import net.telvetra.client.ui.SkillOverlay
import net.telvetra.client.ui.StatusIconsOverlay
import net.telvetra.client.ui.StorageOverlay
import net.telvetra.client.ui.TalkBoxInputOverlay
import net.telvetra.client.ui.TradeOverlay
import net.telvetra.client.ui.UiTextureLoader
import net.telvetra.client.ui.VendingSetupOverlay
import net.telvetra.client.ui.VendingShopOverlay
import net.telvetra.client.ui.WarpMenuOverlay
import net.telvetra.client.ui.WhisperBoxOverlay
import net.telvetra.client.world.MapWorld
import java.io.File

/**
 * The launcher: builds the auth, lobby and map screens in code, checks the subscription and, once
 * play is allowed, boots (update check, patcher) and hands every state change to
 * [LoginStateCollector].
 */
class MainActivity : Activity(), LifecycleOwner {
    /** The auth container's screens; only one is shown at a time. */
    enum class AuthScreen { Service, Login, Server, GoogleAuth }

    /** Shop-sign and chat-room art from the UI textures; [open] is also the create-chat icon. */
    class EntityRoomArt(val open: Bitmap?, val closed: Bitmap?)

    /**
     * The activity keeps its own registry and moves its state in each lifecycle callback below.
     * lifecycleScope follows that state, so every coroutine launched on it is cancelled once the
     * state reaches DESTROYED.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry

    /**
     * Built in onCreate from the "login" preferences and lifecycleScope. Reading it earlier
     * throws, as for every lateinit here.
     */
    lateinit var viewModel: LoginViewModel
    /**
     * Rooted at filesDir/client. The texture loader, item repository, BGM player and most overlays
     * built later share this one store.
     */
    internal lateinit var dataStore: RemoteDataStore
    internal lateinit var uiTextures: UiTextureLoader
    internal lateinit var itemInfo: ItemInfoRepository
    internal lateinit var bgm: BgmPlayer
    internal lateinit var clientOptionPrefs: ClientOptionPrefs
    /**
     * Attached to each parsed world in attachController.
     */
    internal val mapAmbient = MapAmbient()
    /**
     * Stays null until ensureGameplayData has loaded the message table on the IO dispatcher.
     */
    internal var msgTable: List<String>? = null

    /**
     * Set at the start of onSubscriptionGatePassed, before any boot step has run.
     */
    internal var subscriptionGatePassed = false
    /**
     * Becomes true only after the update check, the patcher and the login-list fetch have all
     * returned.
     */
    internal var patchesReady = false
    /**
     * The screen last passed to showAuthScreen, or null before the first one.
     */
    internal var authScreen: AuthScreen? = null
    /**
     * These three are written together when the create panel submits a name. createSlot keeps -1
     * until the first such request.
     */
    internal var createPending = false
    internal var charsBeforeCreate = 0
    internal var createSlot = -1
    internal var preferGoogleAuthLobby = false
    internal var blockSilentGoogleLogin = false
    /**
     * The cell used as the spawn point when ensureMapLoaded attaches the controller; both are 0
     * until set.
     */
    internal var lastMapCellX = 0
    internal var lastMapCellY = 0
    /**
     * Holds the map name last bound to the minimap, so bindMiniMap binds each map only once in a
     * row.
     */
    internal var boundMiniMapKey: String? = null
    internal var boundTownInfoMap: String? = null
    internal var boundNaviRouteMap: String? = null
    /**
     * ensureMapLoaded skips a name that matches either of these. loadingMapName is cleared when
     * its load finishes, and a newer request overwrites it so an older result is dropped.
     */
    internal var loadedMapName: String? = null
    internal var loadingMapName: String? = null
    /**
     * Once a world is set, updateSkinOverrides no longer blocks the GL view.
     */
    internal var currentWorld: MapWorld? = null
    /**
     * Key of the last attach, "map:charId:x,y". The same map, character and spawn cell do not
     * attach twice.
     */
    internal var attachedKey: String? = null

    // Auth and lobby.
    private lateinit var root: LinearLayout
    /**
     * Each host is a root child with weight 1 and height 0. A GONE host takes no room, so the
     * visible ones split the height evenly.
     */
    private lateinit var auth: FrameLayout
    private lateinit var lobby: FrameLayout
    internal lateinit var mapHost: FrameLayout
    internal lateinit var glView: MapGlView
    /**
     * Built in buildAuth, which onCreate calls before it hands the panel to observeLoginState.
     */
    internal lateinit var loginPanel: AdaptiveLoginPanel
    /**
     * Built in buildAuth but not added to the auth container. showDisconnectAlert puts it on the
     * decor view the first time it is needed.
     */
    internal var alertBox: AlertBoxOverlay? = null
    internal var googleAuthBar: GoogleAuthBar? = null
    internal var serverPanel: ServerPanel? = null
    internal var servicePanel: ServicePanel? = null
    internal var charSelectPanel: CharSelectPanel? = null
    internal var createCharPanel: CreateCharPanel? = null
    internal var loadingOverlay: LoadingOverlay? = null

    // Map HUD and windows.
    internal var gameOptions: GameOptionsOverlay? = null
    /**
     * Every HUD field from here on stays null until buildMapHud runs on the first map entry.
     */
    internal var miniMap: MiniMapOverlay? = null
    internal var navigationOverlay: NavigationOverlay? = null
    internal var chatBox: ChatBoxOverlay? = null
    internal var whisperBoxOverlay: WhisperBoxOverlay? = null
    internal var chatRoomOverlay: ChatRoomOverlay? = null
    internal var chatRoomCreateOverlay: ChatRoomCreateOverlay? = null
    internal var partyOverlay: PartyOverlay? = null
    internal var questOverlay: QuestOverlay? = null
    internal var questStatusOverlay: QuestStatusOverlay? = null
    internal var pvpCountOverlay: PvPCountOverlay? = null
    internal var pvpTimerOverlay: PvPTimerOverlay? = null
    internal var partyHelperOverlay: PartyHelperOverlay? = null
    internal var guildOverlay: GuildOverlay? = null
    internal var guildHelperOverlay: GuildHelperOverlay? = null
    internal var guildCompanionOverlay: GuildCompanionOverlay? = null
    internal var basicInfo: AdaptiveBasicInfoOverlay? = null
    internal var npcDialogOverlay: NpcDialogOverlay? = null
    internal var npcStoreOverlay: NpcStoreOverlay? = null
    internal var talkBoxInputOverlay: TalkBoxInputOverlay? = null
    internal var shopSigns: EntityShopSignController? = null
    internal var chatRooms: EntityChatRoomController? = null
    internal var statusOverlay: AdaptiveStatusOverlay? = null
    internal var levelUpButton: LevelUpButton? = null
    internal var cashShopIcon: CashShopIconOverlay? = null
    internal var chaosQuickTray: ChaosQuickTrayOverlay? = null
    internal var cashShopOverlay: CashShopOverlay? = null
    internal var compendiumOverlay: CompendiumOverlay? = null
    internal var itemInfoOverlay: ItemInfoOverlay? = null
    internal var inventoryOverlay: InventoryOverlay? = null
    internal var equipmentOverlay: EquipmentOverlay? = null
    internal var tradeOverlay: TradeOverlay? = null
    internal var skillOverlay: SkillOverlay? = null
    internal var statusIconsOverlay: StatusIconsOverlay? = null
    internal var hotkeyOverlay: HotkeyOverlay? = null
    internal var battlePadOverlay: BattlePadOverlay? = null
    internal var emotionOverlay: EmotionOverlay? = null
    internal var entityDialog: EntityDialogOverlay? = null
    internal var itemObtain: ItemObtainOverlay? = null
    internal var itemSelection: ItemSelectionOverlay? = null
    internal var warpMenu: WarpMenuOverlay? = null
    internal var cardGet: CardGetOverlay? = null
    internal var storageOverlay: StorageOverlay? = null
    internal var cartOverlay: CartOverlay? = null
    internal var vendingSetupOverlay: VendingSetupOverlay? = null
    internal var vendingShopOverlay: VendingShopOverlay? = null
    internal var emotionFx: EmotionFxController? = null
    internal var lockOnFx: LockOnFxController? = null
    internal var pvpCircleFx: PvpCircleFxController? = null
    internal var entityController: EntityController? = null
    internal var strFxController: StrFxController? = null
    internal var level99AuraController: Level99AuraController? = null
    internal var groundItemController: GroundItemController? = null

    /**
     * Null until updateSkinOverrides first runs. The null lets that first call count as a setup
     * rather than a switch.
     */
    private var hudSkinLoggedIn: Boolean? = null
    /**
     * Tracks whether MapSessionService was last started, so repeated calls with the same value do
     * nothing.
     */
    private var keepAliveOn = false
    /**
     * Map names already prefetched. A name stays in the set even if its fetch failed, so it is
     * never fetched again.
     */
    private val prefetched = HashSet<String>()
    /**
     * Set before buildMapHud runs, so a second call returns even while the first call's coroutines
     * are still loading.
     */
    private var gameplayDataLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Raised after super in the start-up callbacks and lowered before super in the tear-down
        // ones, so observers see the lifecycle go down before the platform tears the activity
        // down.
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        dataStore = RemoteDataStore(File(filesDir, "client"))
        uiTextures = UiTextureLoader(dataStore)
        itemInfo = ItemInfoRepository(dataStore)
        bgm = BgmPlayer(dataStore)
        clientOptionPrefs = ClientOptionPrefs(getSharedPreferences("options", MODE_PRIVATE))
        // The view model runs its work on this activity's lifecycleScope, so that work ends with
        // the activity.
        viewModel = LoginViewModel(getSharedPreferences("login", MODE_PRIVATE), lifecycleScope)

        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(0x1b, 0x25, 0x33))
        }
        // Returns a fresh LayoutParams on each call, so each host gets its own instance: full
        // width, height 0, weight 1.
        val fill = { LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f) }
        auth = FrameLayout(this)
        // Only auth starts visible. The lobby and map hosts stay GONE until the login state shows
        // them.
        lobby = FrameLayout(this).apply { visibility = View.GONE }
        mapHost = FrameLayout(this).apply { visibility = View.GONE }
        root.addView(auth, fill())
        root.addView(lobby, fill())
        root.addView(mapHost, fill())

        // Both views go into the auth container in buildAuth and are later passed to
        // observeLoginState.
        val authProgress = ProgressBar(this).apply { visibility = View.GONE }
        val authError = label(Color.rgb(0xff, 0x8a, 0x80)).apply { visibility = View.GONE }
        buildAuth(authProgress, authError)
        val pinHint = label(Color.WHITE).apply {
            text = "Enter your PIN"
            visibility = View.GONE
        }
        val pin = EditText(this).apply {
            // Digits only, shown masked as a password.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            setTextColor(Color.WHITE)
            visibility = View.GONE
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // A null Editable reads as an empty string.
                    val digits = s?.toString().orEmpty()
                    // Only a value that differs from the state's pincode is sent, so a change that
                    // already matches the state makes no extra update.
                    if (digits != viewModel.state.value.pincode) viewModel.updatePincode(digits)
                    // Submission fires when the length is exactly 4. Typing the fourth digit
                    // submits; a fifth digit (length 5) does not; deleting back to four digits
                    // submits again.
                    if (digits.length == PIN_LENGTH) viewModel.submitPincode()
                }
            })
        }
        val error = label(Color.rgb(0xff, 0x8a, 0x80)).apply { visibility = View.GONE }
        val progress = ProgressBar(this).apply { visibility = View.GONE }
        lobby.addView(pinHint, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        // The PIN field sits 28 dp below the hint, both centred at the top of the lobby.
        lobby.addView(pin, FrameLayout.LayoutParams(dp(160), WRAP, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            topMargin = dp(28)
        })
        // Error and progress are added after the hint and field, so they draw above them.
        lobby.addView(error, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        lobby.addView(progress, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER))
        glView = MapGlView(this)
        mapHost.addView(glView, FrameLayout.LayoutParams(MATCH, MATCH))
        setContentView(root)

        // Hands the views built above to the login-state collector, which switches screens as the
        // state changes.
        lifecycleScope.launch {
            observeLoginState(
                pin, loginPanel, authProgress, authError, auth, pinHint, root, error, progress,
                lobby, mapHost, glView,
            )
        }
        // Runs on every state emission, including ones where mapLive has not changed, so
        // applyMapLive must be harmless to repeat.
        lifecycleScope.launch { viewModel.state.collect { applyMapLive(it.mapLive) } }
        lifecycleScope.launch { viewModel.cashShopEvents.collect { cashShopOverlay?.handle(it) } }
        lifecycleScope.launch { viewModel.rankingEvents.collect { pvpCircleFx?.applyRanking(it) } }
        // Each sign event rebuilds both sign stores from the view model's snapshots, not from the
        // event itself.
        lifecycleScope.launch { viewModel.signEvents.collect { replaySigns() } }
        // The licence gate: only an answer that allows play goes on to the boot.
        lifecycleScope.launch {
            // A passing check leads to the boot; any other answer shows the blocking exit dialog.
            if (MasterApiClient.checkSubscription()) {
                onSubscriptionGatePassed()
            } else {
                // Uses "unavailable" when the client gives no block reason.
                showSubscriptionExitDialog(MasterApiClient.blockReason ?: "unavailable")
            }
        }
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
    }

    override fun onPause() {
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        super.onStop()
    }

    override fun onDestroy() {
        // Moving to DESTROYED cancels the lifecycleScope coroutines first; the logout and the
        // service stop then run directly.
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        viewModel.logout()
        // Stops the keep-alive service only if it was started; otherwise setMapSessionKeepAlive
        // returns at once.
        setMapSessionKeepAlive(false)
        super.onDestroy()
    }

    /** Runs the boot once the subscription allows play: update check, patches, Service screen. */
    internal fun onSubscriptionGatePassed() {
        subscriptionGatePassed = true
        // Hides every auth panel and shows the loading shell before the long boot steps begin.
        prepareLoginBootShell()
        lifecycleScope.launch {
            // The steps run one after another. A mandatory update's dialog never resumes, so for
            // it the patcher and everything below never run.
            checkAppUpdate()
            runPatcher()
            // Each boot asks for the login list again, even when an earlier one found none.
            MissingResourceTracker.clearPath(LOGIN_LIST)
            // The login list may have been replaced by the patcher just before, so it is ensured
            // after that step.
            withContext(Dispatchers.IO) { dataStore.ensureFile(LOGIN_LIST) }
            patchesReady = true
            // The login music and the auth container come only after the loading shell is hidden.
            loadingOverlay?.hide()
            bgm.playLogin()
            auth.visibility = View.VISIBLE
            // With exactly one connection the Service screen is skipped and that connection opens
            // the Login screen directly.
            if (!tryEnterSoleConnection()) {
                showAuthScreen(AuthScreen.Service)
                // The panel re-reads its list through the loadConnections provider given to it in
                // buildAuth.
                servicePanel?.reloadConnections()
            }
        }
    }

    private fun buildAuth(authProgress: ProgressBar, authError: TextView) {
        // The panel gets loadConnections as its source of entries, and a selected entry goes
        // through chooseConnection.
        val service = ServicePanel(this) { loadConnections() }.apply { onSelect = { chooseConnection(it) } }
        loginPanel = AdaptiveLoginPanel(this).apply {
            onLogin = { user, password, remember -> viewModel.login(user, password, remember) }
            // Opens the registration page from the current state; nothing happens when the state
            // has none.
            onRegister = {
                viewModel.state.value.registrationWeb?.let {
                    startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(it)))
                }
            }
            onBack = { showAuthScreen(AuthScreen.Service) }
        }
        // Hands the chosen character server to the view model.
        val servers = ServerPanel(this).apply { onSelect = { viewModel.selectCharServer(it) } }
        val google = GoogleAuthBar(this)
        val loading = LoadingOverlay(this)
        val alert = AlertBoxOverlay(this)
        // All four auth screens and the loading overlay stack at full size, hidden. Later-added
        // views draw on top, so loading covers the panels.
        for (v in listOf(service, loginPanel, servers, google, loading)) {
            v.visibility = View.GONE
            auth.addView(v, FrameLayout.LayoutParams(MATCH, MATCH))
        }
        // Progress sits centred; the error label sits at the bottom, 24 dp up.
        auth.addView(authProgress, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER))
        auth.addView(authError, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            bottomMargin = dp(24)
        })
        // The alert box is kept in a field but not added here.
        servicePanel = service
        serverPanel = servers
        googleAuthBar = google
        loadingOverlay = loading
        alertBox = alert
    }

    private fun buildMapHud() {
        val scope = lifecycleScope
        // Only the PvP counter gets this sound player.
        val sounds = WavSoundPlayer(dataStore)
        val info = ItemInfoOverlay(this, uiTextures, itemInfo, scope)
        // The compendium's callback reads the compendiumOverlay field at click time. By then
        // buildMapHud has assigned it, even though the field is set further down.
        val compendium = CompendiumOverlay(
            this, NavigationRepository(this, dataStore), itemInfo, MobCompendiumRepository(this, dataStore), scope,
        ) {
            info.showItemId(it)
            compendiumOverlay?.placeBeside(info)
        }
        // Each shop callback wraps its request in a CashShopPackets packet and sends it over the
        // map connection; errors and info go to showNotice.
        val shop = CashShopOverlay(
            this, uiTextures, itemInfo, scope,
            onRequestOpen = { viewModel.sendMap(CashShopPackets.buildOpen()) },
            onRequestList = { viewModel.sendMap(CashShopPackets.buildListRequest()) },
            onBuy = { kafra, lines -> viewModel.sendMap(CashShopPackets.buildBuy(kafra, lines)) },
            onClosePacket = { viewModel.sendMap(CashShopPackets.buildClose()) },
            onError = { showNotice(it) },
            onInfo = { showNotice(it) },
            // The compendium may have moved the card beside its pane; over the shop it opens centred.
            onShowItemId = { info.translationX = 0f; info.translationY = 0f; info.showItemId(it) },
        )
        miniMap = MiniMapOverlay(this)
        navigationOverlay = NavigationOverlay(this)
        chatBox = ChatBoxOverlay(this)
        itemObtain = ItemObtainOverlay(this)
        npcDialogOverlay = NpcDialogOverlay(this)
        itemSelection = ItemSelectionOverlay(this)
        itemInfoOverlay = info
        warpMenu = WarpMenuOverlay(this)
        basicInfo = AdaptiveBasicInfoOverlay(this, uiTextures, scope)
        statusOverlay = AdaptiveStatusOverlay(this)
        inventoryOverlay = InventoryOverlay(this)
        hotkeyOverlay = HotkeyOverlay(this)
        battlePadOverlay = BattlePadOverlay(this)
        equipmentOverlay = EquipmentOverlay(this)
        skillOverlay = SkillOverlay(this)
        statusIconsOverlay = StatusIconsOverlay(this)
        gameOptions = GameOptionsOverlay(this)
        whisperBoxOverlay = WhisperBoxOverlay(this)
        chatRoomOverlay = ChatRoomOverlay(this)
        chatRoomCreateOverlay = ChatRoomCreateOverlay(this)
        partyOverlay = PartyOverlay(this)
        questOverlay = QuestOverlay(this)
        questStatusOverlay = QuestStatusOverlay(this)
        pvpCountOverlay = PvPCountOverlay(this, dataStore, scope, sounds)
        pvpTimerOverlay = PvPTimerOverlay(this, dataStore, scope)
        partyHelperOverlay = PartyHelperOverlay(this)
        guildOverlay = GuildOverlay(this)
        guildHelperOverlay = GuildHelperOverlay(this)
        guildCompanionOverlay = GuildCompanionOverlay(this)
        npcStoreOverlay = NpcStoreOverlay(this)
        talkBoxInputOverlay = TalkBoxInputOverlay(this)
        levelUpButton = LevelUpButton(this)
        tradeOverlay = TradeOverlay(this)
        emotionOverlay = EmotionOverlay(this)
        entityDialog = EntityDialogOverlay(this)
        cardGet = CardGetOverlay(this)
        storageOverlay = StorageOverlay(this)
        cartOverlay = CartOverlay(this)
        vendingSetupOverlay = VendingSetupOverlay(this)
        vendingShopOverlay = VendingShopOverlay(this)
        cashShopOverlay = shop
        compendiumOverlay = compendium
        // Tapping the icon and the tray's cash-shop entry both call shop.showPending.
        cashShopIcon = CashShopIconOverlay(this, uiTextures, scope) { shop.showPending() }
        // The player-market action is empty and its endpoint is off; the compendium and cash-shop
        // endpoints are on.
        chaosQuickTray = ChaosQuickTrayOverlay(
            this,
            onCompendium = { compendium.open() },
            onPlayerMarket = {},
            onCashShop = { shop.showPending() },
        ).apply { setEndpoints(compendium = true, playerMarket = false, cashShop = true) }
        // Adding in this order sets the drawing order: the item card, compendium and shop are
        // added last, with the shop on top.
        for (v in listOf(
            miniMap, navigationOverlay, chatBox, itemObtain, npcDialogOverlay, itemSelection,
            warpMenu, basicInfo, statusOverlay, inventoryOverlay, hotkeyOverlay, battlePadOverlay,
            equipmentOverlay, skillOverlay, statusIconsOverlay, gameOptions, whisperBoxOverlay,
            chatRoomOverlay, chatRoomCreateOverlay, partyOverlay, questOverlay, questStatusOverlay,
            pvpCountOverlay, pvpTimerOverlay, partyHelperOverlay, guildOverlay, guildHelperOverlay,
            guildCompanionOverlay, npcStoreOverlay, talkBoxInputOverlay, levelUpButton, tradeOverlay,
            emotionOverlay, entityDialog, cardGet, storageOverlay, cartOverlay, vendingSetupOverlay,
            vendingShopOverlay, cashShopIcon, chaosQuickTray, info, compendium, shop,
        )) {
            // Every field in the list was just assigned, but the fields are nullable, so the skip
            // satisfies the type.
            v ?: continue
            v.visibility = View.GONE
            // The cash shop and the compendium are modal: their dimmed backdrop covers the map and
            // the HUD, and holds the panel.
            val size = if (v === shop || v === compendium) MATCH else WRAP
            // The shop icon and the tray (which grows leftward from its toggle) take the free sides.
            val side = when (v) {
                // The icon is pinned to the start side, and the PvP counter and timer to the top
                // centre.
                cashShopIcon -> Gravity.START or Gravity.CENTER_VERTICAL
                pvpCountOverlay, pvpTimerOverlay -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
                chaosQuickTray -> Gravity.END or Gravity.CENTER_VERTICAL
                else -> Gravity.NO_GRAVITY
            }
            // Every other overlay starts with no gravity, at the top-left, until the HUD layout
            // places it.
            mapHost.addView(v, FrameLayout.LayoutParams(size, size, side))
        }
        shopSigns = EntityShopSignController()
        chatRooms = EntityChatRoomController()
        emotionFx = EmotionFxController()
        // The lock-on effect draws from cursor sprites read through the same data store.
        lockOnFx = LockOnFxController(CursorSpriteCache(dataStore))
        pvpCircleFx = PvpCircleFxController(dataStore)
        entityController = EntityController()
        strFxController = StrFxController()
        level99AuraController = Level99AuraController()
        groundItemController = GroundItemController()
        // The GL view draws these four effect and sign sources itself, so it needs the instances
        // built just above.
        glView.lockOnFx = lockOnFx
        glView.pvpCircleFx = pvpCircleFx
        glView.shopSigns = shopSigns
        glView.chatRooms = chatRooms
        // The art loaded at login found no sign stores and no chat box yet.
        loadEntityRoomArt()
        // The !! assertions hold because every field passed here was assigned earlier in this
        // method.
        glView.hudLayout = MainActivityHudLayoutLambda(
            this, miniMap!!, navigationOverlay!!, chatBox!!, glView, itemObtain!!,
            npcDialogOverlay!!, itemSelection!!, info, warpMenu!!, basicInfo!!, statusOverlay!!,
            inventoryOverlay!!, hotkeyOverlay!!, battlePadOverlay!!, equipmentOverlay!!,
            skillOverlay!!, statusIconsOverlay!!,
        )
    }

    // ---- Auth screens -------------------------------------------------------------------------

    internal fun showSubscriptionExitDialog(reason: String) {
        // A finishing activity gets no dialog.
        if (isFinishing) return
        // The dialog cannot be cancelled; its only button finishes the activity.
        AlertDialog.Builder(this)
            .setTitle("Subscription")
            .setMessage("Play is not available: $reason")
            .setCancelable(false)
            .setPositiveButton("Exit") { _, _ -> finish() }
            .show()
    }

    internal fun showDisconnectAlert(msg: String) {
        // Before buildAuth has run there is no alert box and nothing is shown.
        val box = alertBox ?: return
        // The alert box sits over every screen, so it goes on the window's decor view, once.
        if (box.parent == null) {
            (window.decorView as ViewGroup).addView(box, ViewGroup.LayoutParams(MATCH, MATCH))
        }
        // Dismissing the box clears the alert in the view model.
        box.show(msg) { viewModel.clearAlert() }
    }

    /** Until the patches are in, the auth container shows only the loading shell. */
    internal fun prepareLoginBootShell() {
        // Panels are hidden by type, so the loading overlay, progress and error label keep their
        // visibility.
        auth.visibility = View.VISIBLE
        for (i in 0 until auth.childCount) {
            val v = auth.getChildAt(i)
            if (v is ServicePanel || v is AdaptiveLoginPanel || v is ServerPanel || v is GoogleAuthBar) {
                v.visibility = View.GONE
            }
        }
        // This text stays until the boot hides the overlay after the patch step.
        loadingOverlay?.show("Checking for updates…")
    }

    internal fun showAuthScreen(screen: AuthScreen) {
        // The screen is recorded before the panels change, so the field always names the one made
        // visible.
        authScreen = screen
        // The Service and Login screens wear the login skin; LoginStateCollector switches to the
        // game skin once logged in.
        if (screen == AuthScreen.Service || screen == AuthScreen.Login) {
            // A call with an unchanged login flag leaves the skin as it is.
            updateSkinOverrides(blockMapGl = false, loggedIn = false)
        }
        // Exactly one of the four panels ends up visible.
        servicePanel?.visibility = if (screen == AuthScreen.Service) View.VISIBLE else View.GONE
        loginPanel.visibility = if (screen == AuthScreen.Login) View.VISIBLE else View.GONE
        serverPanel?.visibility = if (screen == AuthScreen.Server) View.VISIBLE else View.GONE
        googleAuthBar?.visibility = if (screen == AuthScreen.GoogleAuth) View.VISIBLE else View.GONE
        // The Server screen takes its list and selection from the current state each time it is
        // shown.
        if (screen == AuthScreen.Server) {
            val s = viewModel.state.value
            serverPanel?.setServers(s.charServers)
            serverPanel?.setSelectedIndex(s.selectedCharServerIndex)
        }
    }

    /**
     * A blank URL in the build config turns the Google sign-in off.
     */
    internal fun isGoogleAuthEnabled(): Boolean = BuildConfig.GOOGLE_AUTH_URL.isNotBlank()

    internal fun presentGoogleAuthLobby() {
        showAuthScreen(AuthScreen.GoogleAuth)
    }

    /** The login list as the boot fetched or patched it; a missing list is an empty one. */
    internal fun loadConnections(): List<ClientInfoParser.Connection> {
        // Reads the file under the data store's cache root; no file gives an empty list, and so no
        // automatic entry.
        val file = File(dataStore.cacheRoot(), LOGIN_LIST).takeIf { it.isFile } ?: return emptyList()
        // The raw bytes are decoded first, and the parser reads the resulting XML text.
        return ClientInfoParser.parse(ClientInfoParser.decodeXmlBytes(file.readBytes()))
    }

    internal fun tryEnterSoleConnection(): Boolean {
        val list = loadConnections()
        // Zero entries, or two or more, leave the choice to the Service screen.
        if (list.size != 1) return false
        chooseConnection(list[0])
        return true
    }

    private fun chooseConnection(conn: ClientInfoParser.Connection) {
        // The view model gets the connection before the Login screen shows.
        viewModel.selectConnection(conn)
        loginPanel.setServiceLabel(conn.plainLabel)
        // Registration is offered only when the entry has a non-blank registration URL.
        loginPanel.setRegisterAvailable(!conn.registrationWeb.isNullOrBlank())
        showAuthScreen(AuthScreen.Login)
    }

    // ---- Lobby --------------------------------------------------------------------------------

    internal fun ensureLobbyPanels() {
        // Both lobby panels are built once; later calls return at once.
        if (charSelectPanel != null) return
        val select = CharSelectPanel(this).apply {
            onStart = { viewModel.selectCharacter(it.charId) }
            // Opening creation hides the select panel and shows the create panel for that slot.
            onCreate = { slot ->
                createCharPanel?.open(slot)
                visibility = View.GONE
                createCharPanel?.visibility = View.VISIBLE
            }
            onLogout = { viewModel.logout() }
        }
        val create = CreateCharPanel(this).apply {
            visibility = View.GONE
            // The character count and slot are recorded before the request goes out, so a later
            // state can be compared with them.
            onCreate = { name, slot ->
                createPending = true
                charsBeforeCreate = viewModel.state.value.characters.size
                createSlot = slot
                viewModel.createCharacter(name, slot)
            }
            // Cancel goes straight back to the select panel.
            onCancel = { showCharSelectLobby() }
        }
        // Index 0 and 1 put both panels under the hint, PIN field, error and progress that
        // onCreate added, so those stay on top.
        lobby.addView(select, 0, FrameLayout.LayoutParams(MATCH, MATCH))
        lobby.addView(create, 1, FrameLayout.LayoutParams(MATCH, MATCH))
        charSelectPanel = select
        createCharPanel = create
    }

    internal fun showCharSelectLobby() {
        createCharPanel?.visibility = View.GONE
        charSelectPanel?.visibility = View.VISIBLE
    }

    /** Open slots as the server reports them, widened to cover every slot in use. */
    internal fun effectiveOpenCharSlots(state: LoginUiState): Int =
        maxOf(state.openCharSlots, (state.characters.maxOfOrNull { it.slot } ?: -1) + 1)

    internal fun normalizeMapName(name: String): String =
        name.substringBefore('\u0000').substringBeforeLast('.').trim().lowercase()

    internal fun prefetchMapAssets(mapName: String) {
        // HashSet.add returns false for a name already present, so each map is fetched at most
        // once per activity.
        if (!prefetched.add(mapName)) return
        lifecycleScope.launch(Dispatchers.IO) { dataStore.ensureFile("$mapName.gat") }
    }

    // ---- Map ----------------------------------------------------------------------------------

    /**
     * On the first map entry builds the map HUD, whose overlays load their art from the client
     * data, and loads the message table, then gives the windows their EP5 chrome and titles.
     */
    internal fun ensureGameplayData() {
        if (gameplayDataLoaded) return
        // The flag is set before the HUD is built, so a nested call during the build also returns.
        gameplayDataLoaded = true
        buildMapHud()
        // The item table is fetched here, off the main thread, where the shop's cards look names up.
        lifecycleScope.launch(Dispatchers.IO) { itemInfo.ensureLoaded() }
        lifecycleScope.launch {
            // The table loads on the IO dispatcher; the EP5 chrome is applied back on the main
            // thread only after msgTable is set.
            msgTable = withContext(Dispatchers.IO) { MsgStringTable.load(dataStore.ensureFile(MSG_TABLE)) }
            promoteHudEp5Chrome()
        }
    }

    internal fun ensureMapLoaded(mapName: String, me: CharacterInfo?) {
        // The same map requested again, loaded or still loading, starts no second load.
        if (mapName == loadedMapName || mapName == loadingMapName) return
        loadingMapName = mapName
        loadingOverlay?.show("Loading $mapName…")
        lifecycleScope.launch {
            val world = withContext(Dispatchers.IO) {
                // Gives null when the .gat file cannot be fetched or cannot be parsed.
                dataStore.ensureFile("$mapName.gat")?.let { runCatching { MapWorld.parse(mapName, it.readBytes()) }.getOrNull() }
            }
            // A newer request has replaced this one, so this result is dropped and the overlay is
            // left to that load.
            if (loadingMapName != mapName) return@launch
            loadingMapName = null
            loadingOverlay?.hide()
            if (world == null) {
                // Counted as loaded, so later states on this map don't retry and repeat the notice.
                loadedMapName = mapName
                showNotice("Map $mapName could not be loaded")
                return@launch
            }
            // The world is set before the controller attaches and the minimap binds, since both
            // use it.
            currentWorld = world
            loadedMapName = mapName
            // A parsed world lets the GL view draw again.
            glView.blocked = false
            // Without a character only the minimap is bound; the controller attaches on a later
            // call.
            me?.let { attachController(world, it, lastMapCellX, lastMapCellY) }
            bindMiniMap(mapName, world)
        }
    }

    internal fun attachController(world: MapWorld, me: CharacterInfo, spawnX: Int, spawnY: Int) {
        // Example key "prt_fild08:42:10,20". The same world, character and cell return early at
        // the next line.
        val key = "${world.mapName}:${me.charId}:$spawnX,$spawnY"
        if (key == attachedKey) return
        attachedKey = key
        // Account id 0 stands in when there is no live map state yet.
        val aid = viewModel.state.value.mapLive?.accountId ?: 0L
        entityController?.attach(world, aid, spawnX, spawnY)
        // Looks up positions through the entity controller at call time, not when this lambda is
        // set.
        pvpCircleFx?.resolveWorldPos = { entityController?.worldPos(it) }
        groundItemController?.setWorld(world)
        mapAmbient.attach(world)
        lockOnFx?.localAid = aid
        // Attaching starts the keep-alive service; a second attach does nothing there.
        setMapSessionKeepAlive(true)
        cashShopIcon?.setAllowed(true)
        // The tray is allowed only for a tenant the tray class recognises.
        if (ChaosQuickTrayOverlay.isChaosTenant()) chaosQuickTray?.setAllowed(true)
        // These four HUD pieces appear only once a character is attached.
        for (v in listOf(basicInfo, chatBox, hotkeyOverlay, battlePadOverlay)) v?.visibility = View.VISIBLE
    }

    internal fun bindMiniMap(mapName: String, world: MapWorld) {
        // Rebinding the same map name does nothing.
        if (boundMiniMapKey == mapName) return
        boundMiniMapKey = mapName
        miniMap?.bindMap(mapName, world)
        // The minimap option is read at each bind, so a changed option shows on the next map.
        miniMap?.visibility = if (clientOptionPrefs.minimapEnabled) View.VISIBLE else View.GONE
    }

    /** Follows the live map state: PvP counter and timer, and the lock-on while it is allowed. */
    private fun applyMapLive(live: MapLiveState?) {
        // No live map state, no changes.
        live ?: return
        val state = live.mapState
        // The counter needs both the map's counter flag and a positive total; otherwise it is
        // cleared.
        if (state.showPVPCounter && live.pvpTotal > 0) {
            pvpCountOverlay?.setData(live.pvpRanking, live.pvpTotal)
        } else {
            pvpCountOverlay?.clear()
        }
        // The timer needs only a positive total.
        if (live.pvpTotal > 0) pvpTimerOverlay?.onRanking(live.pvpRanking, live.pvpTotal) else pvpTimerOverlay?.clear()
        // On a no-lock-on map the current lock-on is cleared and new ones are refused.
        if (state.isNoLockOn) lockOnFx?.clear()
        glView.lockOnAllowed = !state.isNoLockOn
    }

    /** Puts the view model's current signs into both sign stores, dropping the removed ones. */
    private fun replaySigns() {
        // Clearing before putting drops every sign no longer in the snapshot.
        shopSigns?.let { store -> store.clear(); viewModel.shopSignSnapshot().forEach(store::put) }
        chatRooms?.let { store -> store.clear(); viewModel.chatRoomSignSnapshot().forEach(store::put) }
    }

    internal fun closeMerchantUi() {
        vendingSetupOverlay?.dismiss()
        vendingShopOverlay?.dismiss()
    }

    internal fun applyEntityRoomArt(
        art: EntityRoomArt,
        signs: EntityShopSignController?,
        rooms: EntityChatRoomController?,
    ) {
        // Either controller may be null; each gets the art only if it exists.
        signs?.setArt(art)
        rooms?.setArt(art)
    }

    /** Loads the sign art from the UI textures and hands it to both sign stores. */
    internal fun loadEntityRoomArt() {
        // Called before buildMapHud (from updateSkinOverrides) both controllers are null, which is
        // why buildMapHud calls it again.
        lifecycleScope.launch {
            val art = EntityRoomArt(uiTextures.load(ROOM_ART_OPEN), uiTextures.load(ROOM_ART_CLOSED))
            shopSigns?.let { applyShopSignRoomArt(this@MainActivity, art, it) }
            chatRooms?.let { applyChatRoomSignRoomArt(this@MainActivity, art, it) }
        }
    }

    internal fun setMapSessionKeepAlive(on: Boolean) {
        // Unchanged requests return at once, so the service is started or stopped only on a real
        // switch.
        if (on == keepAliveOn) return
        keepAliveOn = on
        val intent = Intent(this, MapSessionService::class.java)
        if (!on) {
            stopService(intent)
        } else if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    // ---- HUD ----------------------------------------------------------------------------------

    /** The skin follows the login state; a change makes the HUD load its skin art again. */
    internal fun updateSkinOverrides(blockMapGl: Boolean, loggedIn: Boolean) {
        // The map is blocked only when asked and no world is loaded yet.
        glView.blocked = blockMapGl && currentWorld == null
        // The same login flag as before changes nothing.
        if (hudSkinLoggedIn == loggedIn) return
        // The first call (null before) only records the flag; only later switches reload the HUD
        // skin art.
        val changed = hudSkinLoggedIn != null
        hudSkinLoggedIn = loggedIn
        // The texture cache is dropped on every real switch, so the next loads read the other
        // skin's art.
        uiTextures.clearCache()
        if (changed) ReloadHudSkinArtFunction(this).invoke()
        // Sign art is reloaded on every switch and on the first call too.
        loadEntityRoomArt()
    }

    internal fun reloadHudSkinArt() {
        // Only the basic info panel and the cash-shop icon reload skin art here.
        basicInfo?.reloadSkinArt()
        cashShopIcon?.reloadArt()
    }

    /** Places each HUD overlay inside the map view's logical size, in dp. */
    internal fun applyHudLayout(
        miniMap: MiniMapOverlay,
        navigation: NavigationOverlay,
        chatBox: ChatBoxOverlay,
        mapView: MapGlView,
        itemObtain: ItemObtainOverlay,
        npcDialog: NpcDialogOverlay,
        itemSelection: ItemSelectionOverlay,
        itemInfo: ItemInfoOverlay,
        warpMenu: WarpMenuOverlay,
        basicInfo: AdaptiveBasicInfoOverlay,
        status: AdaptiveStatusOverlay,
        inventory: InventoryOverlay,
        hotkey: HotkeyOverlay,
        battlePad: BattlePadOverlay,
        equipment: EquipmentOverlay,
        skill: SkillOverlay,
        statusIcons: StatusIconsOverlay,
        logicalW: Float,
        logicalH: Float,
        light: Int,
    ) {
        // Logical sizes are in dp and get multiplied by density. Example: logicalW 640, density 2
        // and a 0.3 width give 384 px.
        val d = resources.displayMetrics.density
        // Each call replaces the view's layout params, so any earlier margin is lost unless set
        // again afterwards.
        fun place(v: View, gravity: Int, wFrac: Float, hFrac: Float) {
            v.layoutParams = FrameLayout.LayoutParams((logicalW * wFrac * d).toInt(), (logicalH * hFrac * d).toInt(), gravity)
        }
        val top = Gravity.TOP
        val bottom = Gravity.BOTTOM
        // The map view fills its host and is the source of the logical size: pinning it to the
        // size it reported would keep it from following the host when that changes.
        mapView.layoutParams = FrameLayout.LayoutParams(MATCH, MATCH)
        place(basicInfo, top or Gravity.START, 0.3f, 0.2f)
        place(statusIcons, top or Gravity.START, 0.3f, 0.1f)
        (statusIcons.layoutParams as FrameLayout.LayoutParams).topMargin = (logicalH * 0.2f * d).toInt()
        place(miniMap, top or Gravity.END, 0.22f, 0.3f)
        place(navigation, Gravity.CENTER_VERTICAL or Gravity.END, 0.22f, 0.3f)
        place(itemObtain, top or Gravity.CENTER_HORIZONTAL, 0.4f, 0.1f)
        place(chatBox, bottom or Gravity.START, 0.4f, 0.3f)
        place(hotkey, bottom or Gravity.CENTER_HORIZONTAL, 0.35f, 0.12f)
        place(battlePad, bottom or Gravity.END, 0.25f, 0.35f)
        place(npcDialog, bottom or Gravity.CENTER_HORIZONTAL, 0.5f, 0.35f)
        // These windows all share one centred box, 60% wide and 70% tall.
        for (v in listOf(itemSelection, itemInfo, warpMenu, status, inventory, equipment, skill)) {
            place(v, Gravity.CENTER, 0.6f, 0.7f)
        }
        // The map's light dims the HUD frames a little on dark maps so they don't glare.
        val alpha = 0.85f + 0.15f * (light.coerceIn(0, 255) / 255f)
        for (v in listOf(basicInfo, miniMap, chatBox, hotkey)) v.alpha = alpha
    }

    private fun showNotice(text: String) {
        // Before the HUD exists only the toast shows.
        chatBox?.addLine(text)
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    private fun label(color: Int) = TextView(this).apply {
        setTextColor(color)
        textSize = 15f
        setPadding(dp(8), dp(4), dp(8), dp(4))
    }

    /**
     * Every dp size in this class goes through RoWindowChrome.css.
     */
    internal fun dp(v: Int): Int = RoWindowChrome.css(this, v)

    companion object {
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
        // The PIN auto-submits at this many digits.
        private const val PIN_LENGTH = 4
        // Read from the data store's cache root by loadConnections and fetched again at each boot.
        const val LOGIN_LIST = "clientinfo.xml"
        const val MSG_TABLE = "msgstringtable.txt"
        private const val ROOM_ART_OPEN = "chat_room_open.bmp"
        private const val ROOM_ART_CLOSED = "chat_room_closed.bmp"
    }
}

/*
 * Holds the app's UI texts in two prebuilt language bundles and hands out one by language code.
 * Each Bundle resolves all its fields once, at construction, by picking the English or Russian
 * argument according to the flag it was built with, so a bundle never changes language afterwards.
 * Switching language means asking forLang for the other bundle. Both bundles are created when the
 * Strings object is first touched, and every call to forLang returns one of those two instances.
 * Placeholder tokens must appear identically in both translations, because the same fill code runs
 * on whichever text was chosen.
 */
package top.mirovo.app.ui.i18n

/**
 * UI texts of the app, one [Bundle] per language: Russian (the default, [LocaleProvider.DEFAULT_LANG])
 * and English; each field is written as t(English, Russian). Template fields hold literal tokens that
 * their callers fill with replace/replaceFirst (`%s`, `%d`, `%e`, `%n`, `%t`, `%m`, `{seconds}`, `{days}`,
 * `{minutes}`); sessionWarnSecs, hbDone, hbEntry, hbErr, hbLastHb, hbSuspended, integrityBrowseHidden,
 * rescueK2TipHeight, rescueK2WaitBlocksLeft, rescueK2WaitEta and slotLabelWithIndex go through String.format.
 */
object Strings {
    /**
     * Fields are plain vals, so each text in a bundle is computed once in the constructor, in
     * declaration order, and never evaluated again. The internal constructor keeps code outside
     * this module from building bundles of its own, which leaves forLang and the two instances
     * below as the way in.
     */
    class Bundle internal constructor(private val english: Boolean) {
        /**
         * Both literals are always passed and only one is kept, chosen by the flag fixed at
         * construction. A field declared without t would read the same in both languages whatever
         * the flag.
         */
        private fun t(en: String, ru: String) = if (english) en else ru

        val about = t("About", "О программе")
        /**
         * aboutArch1 to aboutArch4 are separate fields rather than a list, as are the other
         * numbered groups such as aboutManual, aboutRel, aboutSec, aboutTrb and the aboutPrivacy
         * bullets. Whatever shows them must name each field, so adding an item means adding a
         * field and reading it there too.
         */
        val aboutArch1 = t(
            "Everything runs on your phone: keys, vault database and payout logic. There is no server of ours in between.",
            "Всё работает на вашем телефоне: ключи, база хранилища и логика выплат. Нашего сервера между вами и сетью нет.",
        )
        val aboutArch2 = t(
            "The vault plan is encrypted and published in a Monero transaction, so the chain itself keeps it.",
            "План хранилища шифруется и публикуется в транзакции Monero, поэтому его хранит сама цепь.",
        )
        val aboutArch3 = t(
            "Heartbeats are small transactions that show the owner is alive and keep the plan in force.",
            "Сигналы жизни — небольшие транзакции: они показывают, что владелец жив, и держат план в силе.",
        )
        val aboutArch4 = t(
            "Heirs need only their key K3 and a PIN: the app finds the plan on chain and pays out their share.",
            "Наследникам нужны только ключ К3 и PIN: приложение найдёт план в цепи и выплатит их долю.",
        )
        val aboutArchTitle = t("Architecture", "Архитектура")
        val aboutAutoKeys = t("Keys never leave the device.", "Ключи не покидают устройство.")
        val aboutAutoNoCustodian = t(
            "No custodian: nobody but you controls the funds.",
            "Без кастодиана: средствами управляете только вы.",
        )
        val aboutAutoOffline = t(
            "No account and no server of ours: only the Monero network.",
            "Ни аккаунта, ни нашего сервера — только сеть Monero.",
        )
        val aboutAutoOpen = t(
            "The rules are written into the published plan and can be checked.",
            "Правила записаны в опубликованный план, их можно проверить.",
        )
        val aboutAutoRelayer = t(
            "No middleman: the app signs and sends its transactions itself.",
            "Без посредника: приложение само подписывает и отправляет транзакции.",
        )
        val aboutDisclaimer1 = t(
            "This is test software for Monero stagenet. Stagenet coins have no value. Keep your Emergency Kit safe: without the keys nobody can restore the vault.",
            "Это тестовая программа для Monero stagenet. Монеты stagenet ничего не стоят. Храните аварийный комплект: без ключей восстановить хранилище не сможет никто.",
        )
        val aboutDisclaimerTitle = t("Disclaimer", "Оговорка")
        val aboutFeaturesAutonomy = t("Autonomy", "Автономность")
        val aboutFeaturesPrivacy = t("Privacy", "Приватность")
        /**
         * The step numbers are written into the text in both languages, so reordering or inserting
         * a step means editing the numbers in every affected field from aboutManual1 to
         * aboutManual4.
         */
        val aboutManual1 = t(
            "1. Create a vault: choose the term, the payout plan and the heirs.",
            "1. Создайте хранилище: выберите срок, план выплат и наследников.",
        )
        val aboutManual2 = t(
            "2. Print the Emergency Kit and keep it offline. Give each heir their K3 key.",
            "2. Распечатайте аварийный комплект и храните его офлайн. Передайте каждому наследнику его ключ К3.",
        )
        val aboutManual3 = t(
            "3. Deposit XMR to the vault address and let the app send heartbeats.",
            "3. Пополните хранилище XMR и дайте приложению отправлять сигналы жизни.",
        )
        val aboutManual4 = t(
            "4. If heartbeats stop, heirs enter with K3 and a PIN and claim their shares.",
            "4. Если сигналы прекратятся, наследники войдут с К3 и PIN и получат свои доли.",
        )
        val aboutManualTitle = t("How to use", "Как пользоваться")
        val aboutPrivacyCombined = t(
            "Together: no one learns who owns the vault, who the heirs are or how much it holds.",
            "Вместе: никто не узнает, чьё это хранилище, кто наследники и сколько в нём средств.",
        )
        val aboutPrivacyConcept = t(
            "The app is built so that nothing about you leaves the phone except encrypted transactions.",
            "Приложение устроено так, что с телефона уходят только зашифрованные транзакции.",
        )
        /**
         * The same word is given for both languages because t always takes two arguments; appName
         * and tabF1 to tabF3 do the same.
         */
        val aboutPrivacyMonero = t("Monero", "Monero")
        val aboutPrivacyMoneroBullet1 = t("Ring signatures hide the sender.", "Кольцевые подписи скрывают отправителя.")
        val aboutPrivacyMoneroBullet2 = t("Stealth addresses hide the receiver.", "Скрытые адреса скрывают получателя.")
        val aboutPrivacyMoneroBullet3 = t("RingCT hides the amounts.", "RingCT скрывает суммы.")
        val aboutPrivacyMoneroBullet4 = t(
            "The vault plan rides encrypted in the transaction extra field.",
            "План хранилища передаётся зашифрованным в поле extra транзакции.",
        )
        val aboutPrivacyNoBackend = t(
            "No backend: no accounts, no e-mail, no phone number.",
            "Без бэкенда: ни аккаунтов, ни почты, ни номера телефона.",
        )
        val aboutPrivacyNoLogs = t(
            "No logs are collected. The debug log stays on the device until you share it.",
            "Журналы не собираются. Отладочный журнал остаётся на устройстве, пока вы сами им не поделитесь.",
        )
        val aboutPrivacyXmr = t("XMR in the vault", "XMR в хранилище")
        val aboutPrivacyXmrBullet1 = t(
            "The vault is an ordinary Monero wallet derived from your keys.",
            "Хранилище — обычный кошелёк Monero, выведенный из ваших ключей.",
        )
        val aboutPrivacyXmrBullet2 = t(
            "Deposits look like any other Monero transfer.",
            "Пополнения выглядят как любой другой перевод Monero.",
        )
        val aboutPrivacyXmrBullet3 = t(
            "Heartbeats are ordinary transfers to yourself.",
            "Сигналы жизни — обычные переводы самому себе.",
        )
        val aboutPrivacyXmrBullet4 = t(
            "Heirs' addresses and shares are known only to key holders.",
            "Адреса и доли наследников известны только владельцам ключей.",
        )
        val aboutPrivacyXmrBullet5 = t(
            "Payouts to heirs go out as one ordinary transaction.",
            "Выплаты наследникам уходят одной обычной транзакцией.",
        )
        val aboutRel1 = t(
            "The plan lives on chain: losing the phone does not lose the vault.",
            "План живёт в цепи: потеря телефона не означает потерю хранилища.",
        )
        val aboutRel2 = t(
            "The vault can be restored on a new phone from the Emergency Kit.",
            "Хранилище восстанавливается на новом телефоне по аварийному комплекту.",
        )
        val aboutRel3 = t(
            "Every transaction is checked against the chain before it counts.",
            "Каждая транзакция засчитывается только после сверки с цепью.",
        )
        val aboutRel4 = t(
            "Keep at least two copies of the Emergency Kit in different places.",
            "Храните не меньше двух копий аварийного комплекта в разных местах.",
        )
        val aboutRelTitle = t("Reliability", "Надёжность")
        val aboutSec1 = t(
            "Keys are encrypted with the Android Keystore and unlocked only with your PIN.",
            "Ключи зашифрованы Android Keystore и открываются только вашим PIN.",
        )
        val aboutSec2 = t(
            "The database is encrypted; the session locks itself after inactivity.",
            "База данных зашифрована; сессия блокируется сама после бездействия.",
        )
        val aboutSec3 = t(
            "The app checks its own integrity and refuses to sign on a modified or rooted device.",
            "Приложение проверяет свою целостность и не подписывает транзакции на изменённом или рутованном устройстве.",
        )
        val aboutSec4 = t("Screenshots and screen recording are blocked.", "Снимки и запись экрана запрещены.")
        val aboutSecTitle = t("Security", "Безопасность")
        val aboutSendReport = t("Send report", "Отправить отчёт")
        val aboutShareLog = t("Debug log", "Журнал отладки")
        val aboutShareLogHint = t(
            "If something goes wrong, share the log with the developers. It holds no keys.",
            "Если что-то пошло не так, отправьте журнал разработчикам. Ключей в нём нет.",
        )
        val aboutShareManagePermission = t("Allow access to all files", "Разрешить доступ ко всем файлам")
        val aboutStars1 = t(
            "If the app is useful to you, tell others about it.",
            "Если приложение вам полезно, расскажите о нём другим.",
        )
        val aboutStars2 = t("Your feedback helps to make it better.", "Ваш отзыв помогает сделать его лучше.")
        val aboutStars3 = t("Thank you for your support!", "Спасибо за поддержку!")
        val aboutStarsTitle = t("Support the project", "Поддержать проект")
        val aboutTrb1 = t(
            "The balance is not shown: check the network and pull to refresh.",
            "Баланс не виден: проверьте сеть и обновите экран.",
        )
        val aboutTrb2 = t(
            "A heartbeat failed: the app retries later by itself; you can also send one manually.",
            "Сигнал жизни не прошёл: приложение повторит позже само, можно отправить и вручную.",
        )
        /**
         * Ten blocks at Monero's two-minute block target give the stated 20 minutes. The same
         * figures are written into depositMaturingHint and closeFreshFundsErr, and the /10 into
         * depositTrackItem, rescueK2SweepProgress and rescueK2WaitingSweep, so a change in
         * maturity has to be made in all of them.
         */
        val aboutTrb3 = t(
            "A deposit is locked: new funds mature after 10 blocks (about 20 minutes).",
            "Пополнение заблокировано: новые средства созревают через 10 блоков (около 20 минут).",
        )
        val aboutTrb4 = t(
            "Never share your keys or PIN with anyone, including support.",
            "Никогда никому не сообщайте ключи и PIN, даже поддержке.",
        )
        val aboutTrbLink = t("Troubleshooting guide", "Руководство по неполадкам")
        val aboutTrbTitle = t("Troubleshooting", "Неполадки")
        val aboutWha1 = t("MiroVo is a Monero inheritance vault.", "MiroVo — хранилище наследства в Monero.")
        val aboutWha2a = t("With it you can:", "С ним вы можете:")
        /**
         * aboutWha2b to aboutWha2e are lower-case clauses ending in a semicolon or a period. They
         * read as one list continuing aboutWha2a, With it you can: / С ним вы можете:, and
         * aboutWha2f closes it as a full sentence.
         */
        val aboutWha2b = t(
            "keep savings in a vault that only your keys open;",
            "хранить сбережения в хранилище, которое открывают только ваши ключи;",
        )
        val aboutWha2c = t("receive payouts from it on a plan you set;", "получать из него выплаты по заданному вами плану;")
        val aboutWha2d = t(
            "pass the funds to your heirs if you stop sending heartbeats;",
            "передать средства наследникам, если вы перестанете отправлять сигналы жизни;",
        )
        val aboutWha2e = t(
            "close the vault and take everything back at any time the plan allows.",
            "закрыть хранилище и забрать всё, когда это позволяет план.",
        )
        val aboutWha2f = t("No bank, notary or company stands in between.", "Между вами нет ни банка, ни нотариуса, ни компании.")
        val aboutWhatTitle = t("What is MiroVo", "Что такое MiroVo")
        val actionSettings = t("Settings", "Настройки")
        /**
         * Snake-case names such as all_data_deleted, exit_vault, no_just_exit and
         * thank_you_for_using sit beside the camel-case ones and are referenced exactly as
         * written, so renaming one means renaming every reference to it.
         */
        val all_data_deleted = t(
            "All vault data has been deleted from this device.",
            "Все данные хранилища удалены с этого устройства.",
        )
        /**
         * Identical in both languages; the product name is not translated.
         */
        val appName = t("MiroVo", "MiroVo")
        /**
         * Lower-case fragments such as this one, dashAutoPayoutRunning, dashRestoring and
         * dashboardPayoutsLeftClose have no capital and no final period, so they read as
         * continuations of a preceding label rather than as sentences.
         */
        val autoPayoutContractCollapsed = t("completed", "завершена")
        val back = t("Back", "Назад")
        val backToHome = t("Back to home", "На главную")
        val blindStatusActive = t("Vault active", "Хранилище активно")
        val blindStatusClosedPayout = t("Term ended: payout open", "Срок истёк: выплата открыта")
        val blindStatusNoPayouts = t("No payouts", "Выплат нет")
        val bugReportButton = t("Report a bug", "Сообщить об ошибке")
        val cancel = t("Cancel", "Отмена")
        val cdBlock = t("Not available", "Недоступно")
        val cdLockOpen = t("Available", "Доступно")
        val cdWarning = t("Warning", "Внимание")
        /**
         * Declared before claimAvailable, out of the mostly alphabetical order of the other
         * fields; order has no effect, since every field is read by name.
         */
        val claimDisabled = t("Claim not available yet", "Получение пока недоступно")
        val claimAvailable = t("Available to claim", "Доступно к получению")
        val claimCreatorShare = t("Creator share", "Доля создателя")
        val claimDesc = t(
            "Receive the payout that the vault plan allows now.",
            "Получите выплату, которую план хранилища разрешает сейчас.",
        )
        /**
         * The F1 breakdown has a single payout row and its note sends the whole amount to the
         * owner, while the F2 breakdown lists each participant and its note pays all of them in
         * one transaction; the two pairs are meant to be shown by mode.
         */
        val claimF1Breakdown = t("Payout", "Выплата")
        val claimF1Note = t("The whole amount goes to the owner's payout address.", "Вся сумма уходит на адрес выплат владельца.")
        val claimF2Breakdown = t("Payout breakdown by participant", "Распределение выплаты по участникам")
        val claimF2Note = t(
            "One transaction pays every participant their share.",
            "Одна транзакция выплачивает каждому участнику его долю.",
        )
        val claimGoRescue = t("Go to Rescue", "Перейти к спасению средств")
        val claimInfoNote = t(
            "A payout needs a few blocks of confirmation before it shows in the wallet.",
            "Выплате нужно несколько блоков подтверждения, прежде чем она появится в кошельке.",
        )
        val claimNextPayout = t("Next payout", "Следующая выплата")
        val claimNextPayoutAmount = t("Next payout amount", "Сумма следующей выплаты")
        val claimNextPayoutDateTime = t("Next payout date", "Дата следующей выплаты")
        val claimNow = t("Claim now", "Получить сейчас")
        val claimPayoutOpenSince = t("Payout open since", "Выплата открыта с")
        /**
         * Each claimPlanNote field is a complete sentence for one reason a claim cannot go ahead
         * or is waiting. None takes a placeholder, so any figure, such as a waiting time, has to
         * be shown outside them.
         */
        val claimPlanNoteChainPending = t(
            "Waiting for the chain to confirm the vault plan.",
            "Ждём, пока цепь подтвердит план хранилища.",
        )
        val claimPlanNoteClosed = t("The vault is closed.", "Хранилище закрыто.")
        val claimPlanNoteLocked = t(
            "Too early: the funds are still locked by the plan.",
            "Рано: средства ещё заблокированы планом.",
        )
        val claimPlanNoteNoFunds = t("No funds in the vault.", "В хранилище нет средств.")
        val claimPlanNoteNoPayouts = t("No payouts left in the plan.", "Выплат по плану больше нет.")
        val claimPlanNoteTermEnded = t(
            "The term has ended. Use Rescue to move the funds.",
            "Срок истёк. Перенесите средства через спасение.",
        )
        val claimPlanNoteWaitingBlock = t("Waiting for the next block.", "Ждём следующий блок.")
        val claimRescue = t("Rescue", "Спасение средств")
        val claimSuccess = t("Payout sent.", "Выплата отправлена.")
        val claimTermEnds = t("Term ends", "Срок истекает")
        val claimTitle = t("Claim", "Получение")
        val claimVaultExplanation = t(
            "Payouts follow the plan fixed when the vault was created.",
            "Выплаты идут по плану, заданному при создании хранилища.",
        )
        val claimVaultExplanation2 = t(
            "Nobody, including you, can take more or earlier than the plan allows.",
            "Никто, включая вас, не может взять больше или раньше, чем разрешает план.",
        )
        /**
         * Same text as claimPlanNoteClosed and heirsReasonClosed. They are separate fields, so
         * editing one leaves the others unchanged.
         */
        val closed = t("Vault closed.", "Хранилище закрыто.")
        val closeDoneNoPayout = t(
            "Vault closed. The balance was zero, so nothing was paid out.",
            "Хранилище закрыто. Баланс был нулевым, выплат нет.",
        )
        val closeFreshFundsErr = t(
            "Recent deposits are not mature yet. Try again in about 20 minutes.",
            "Свежие пополнения ещё не созрели. Повторите примерно через 20 минут.",
        )
        val closeNeedMoreFundsErr = t(
            "The balance is too small to cover the network fee.",
            "Баланса не хватает на комиссию сети.",
        )
        /**
         * Same words as cancel; kept as its own field, so the close-plan dialog's button can be
         * reworded alone.
         */
        val closePlanCancel = t("Cancel", "Отмена")
        val closePlanConfirm = t("Confirm and close", "Подтвердить и закрыть")
        val closePlanLockedNote = t(
            "Includes funds that are still locked; they are sent once they mature.",
            "Включены ещё заблокированные средства; они уйдут после созревания.",
        )
        /**
         * ClosePlanDialog appends a colon, a space and the total to this label, so the text
         * carries no colon of its own: Total: 1.2 / Итого: 1.2.
         */
        val closePlanTotal = t("Total", "Итого")
        val closePlanZeroNote = t(
            "The balance is zero: the vault closes without a payout.",
            "Баланс нулевой: хранилище закроется без выплаты.",
        )
        val closeRelaySelfHealed = t(
            "The network reply was lost, but the funds have left the vault: the payout counts as done.",
            "Ответ сети потерян, но средства уже ушли из хранилища: выплата засчитана.",
        )
        val closeToOwnerOk = t("Funds sent to the owner.", "Средства отправлены владельцу.")
        val dashAutoPayout = t("Auto payout", "Автовыплата")
        val dashAutoPayoutRunning = t("running…", "выполняется…")
        val dashBeginnerNeverParted = t(
            "No heirs are set: Rescue returns the funds to you.",
            "Наследники не заданы: спасение средств вернёт их вам.",
        )
        /**
         * The label Vault address is repeated in depositVaultAddressLabel, depositVaultLabel and
         * setupVaultAddress as separate fields.
         */
        val dashboardAddress = t("Vault address", "Адрес хранилища")
        val dashboardBalanceReserveNote = t(
            "Part of the balance is kept for network fees.",
            "Часть баланса оставлена на комиссии сети.",
        )
        val dashboardClaimed = t("Claimed", "Получено")
        val dashboardCreatedAt = t("Created", "Создано")
        val dashboardDeposited = t("Deposited", "Внесено")
        /**
         * Singular, unlike dashHeirs and heirsTitle, which say Heirs; the two are not
         * interchangeable where a count of heirs is shown.
         */
        val dashboardHeirs = t("Heir", "Наследник")
        val dashboardMode = t("Mode", "Режим")
        val dashboardOwnerPayout = t("Owner payout address", "Адрес выплат владельца")
        val dashboardPayoutAmount = t("Payout amount", "Сумма выплаты")
        val dashboardPayoutPeriod = t("Payout period", "Период выплат")
        val dashboardPayoutsLeft = t("Payouts left", "Осталось выплат")
        val dashboardPayoutsLeftClose = t("final payout on close", "итоговая при закрытии")
        val dashboardStatus = t("Status", "Статус")
        val dashboardStatusActive = t("Active", "Активно")
        val dashboardStatusClosed = t("Closed", "Закрыто")
        val dashboardStatusLocked = t("Locked", "Заблокировано")
        val dashboardStatusSetup = t("Setup incomplete", "Настройка не завершена")
        val dashboardStatusTermEnded = t("Term ended", "Срок истёк")
        val dashboardTermEnd = t("Term end", "Конец срока")
        val dashboardVaultBalance = t("Vault balance", "Баланс хранилища")
        val dashboardVaultDetails = t("Vault details", "Сведения о хранилище")
        val dashClosedRerun = t(
            "This vault is closed. You can create a new vault or exit and erase this one.",
            "Это хранилище закрыто. Можно создать новое или выйти и стереть это.",
        )
        val dashDepositLocked = t(
            "The deposit stays locked until the funds are paid out.",
            "Вклад остаётся заблокированным до выплаты средств.",
        )
        val dashExitVaultBtn = t("Exit vault", "Выйти из хранилища")
        val dashHeirs = t("Heirs", "Наследники")
        val dashK2ClosingNote = t(
            "Closing with key K2 is in progress; the funds move after the unlock block.",
            "Идёт закрытие ключом К2; средства уйдут после блока разблокировки.",
        )
        val dashK2Vault = t("K2-locked vault", "Хранилище с замком К2")
        /**
         * Mode labels join the mode code and a description with a middle dot. The Legacy variants
         * differ only by the old-format suffix, so a wording change to the main label has to be
         * repeated in its Legacy twin.
         */
        val dashModeF1 = t("F1 · personal vault", "F1 · личное хранилище")
        val dashModeF1Legacy = t("F1 · personal vault (old format)", "F1 · личное хранилище (старый формат)")
        val dashModeF2 = t("F2 · payout plan", "F2 · план выплат")
        val dashModeF3 = t("F3 · heirs vault", "F3 · хранилище для наследников")
        val dashModeF3Legacy = t("F3 · heirs vault (old format)", "F3 · хранилище для наследников (старый формат)")
        val dashModeF4 = t("F4 · K2 lock", "F4 · замок К2")
        val dashNewVaultBtn = t("Create new vault", "Создать новое хранилище")
        val dashNextPeriodRecommended = t("We recommend starting the next period.", "Рекомендуем начать следующий период.")
        val dashRescue = t("Rescue", "Спасение средств")
        val dashRestoring = t("restoring…", "восстанавливается…")
        val dashResumeSetup = t("Resume setup", "Продолжить настройку")
        val dashStatusClosing = t("Closing", "Закрывается")
        val dashStrategyAddress = t("Strategy address", "Адрес стратегии")
        /**
         * Same text as dashSweepPayoutClick; they are separate fields and can drift apart if only
         * one is edited.
         */
        val dashSweepPayoutButton = t("Pay out", "Выплатить")
        val dashSweepPayoutCheckButton = t("Check payout", "Проверить выплату")
        val dashSweepPayoutClick = t("Pay out", "Выплатить")
        val dashSweepPayoutDone = t("Payout sent.", "Выплата отправлена.")
        /**
         * %e here is a literal token filled by replace, not a String.format conversion. Passed
         * through String.format with a string argument, %e would be read as a floating-point
         * conversion and throw IllegalFormatConversionException.
         */
        val dashSweepPayoutError = t("Payout failed: %e", "Выплата не удалась: %e")
        val dashSweepPayoutExitButton = t("Exit vault", "Выйти из хранилища")
        val dashSweepPayoutMatured = t("Funds have matured and can be paid out.", "Средства созрели, их можно выплатить.")
        val dashSweepPayoutNothing = t("Nothing to pay out.", "Выплачивать нечего.")
        val dashSweepPayoutPaid = t("Paid", "Выплачено")
        val dashSweepPayoutRetry = t("Retry", "Повторить")
        val dashSweepPayoutRunning = t("Paying out…", "Выплата…")
        val dashSweepPayoutSweep = t("Funds are ready to be paid out.", "Средства готовы к выплате.")
        val dashSweepPayoutTitle = t("Payout", "Выплата")
        /**
         * %n is a literal token here as well. Under String.format it would turn into a line
         * separator and consume no argument, so the count would never appear.
         */
        val dashSweepPayoutWaiting = t("Waiting for confirmations: %n", "Ждём подтверждений: %n")
        val dashSyncing = t("Syncing…", "Синхронизация…")
        val dashTermEnded = t("Term ended", "Срок истёк")
        val dashVaultClosed = t("Vault closed", "Хранилище закрыто")
        val dashVaultFooter = t("Balances are read from the Monero chain.", "Балансы считываются из цепи Monero.")
        val depositAmountLabel = t("Amount, XMR", "Сумма, XMR")
        /**
         * Two identical %s tokens. Successive replaceFirst calls fill them left to right, unlocked
         * first and locked second, in both languages, while a single replace of %s would put the
         * same value in both places.
         */
        val depositBalanceLocked = t("Unlocked: %s XMR · locked: %s XMR", "Доступно: %s XMR · заблокировано: %s XMR")
        val depositChainHeight = t("Chain height: %s", "Высота цепи: %s")
        val depositCopied = t("Copy", "Копировать")
        val depositDeadVault = t("This vault has no recipients (the owner receives nothing and there are no active heirs): deposits are closed.", "У этого хранилища нет получателей (владелец не получает выплат, активных наследников нет): пополнение закрыто.")
        val depositInChainCount = t("Transfers in chain: %s", "Переводов в цепи: %s")
        val depositInvalidAmount = t("Enter a valid amount.", "Введите корректную сумму.")
        val depositMaturingHint = t(
            "New funds mature after 10 blocks (about 20 minutes).",
            "Новые средства созревают через 10 блоков (около 20 минут).",
        )
        val depositNoVault = t("No vault found.", "Хранилище не найдено.")
        val depositRecordButton = t("Record deposit", "Записать пополнение")
        /**
         * Amount first and running total second, in both languages: 0.5 and then 2.0 give Deposit
         * of 0.5 XMR recorded. Total deposited: 2.0 XMR.
         */
        val depositRecordedOk = t(
            "Deposit of %s XMR recorded. Total deposited: %s XMR.",
            "Пополнение на %s XMR записано. Всего внесено: %s XMR.",
        )
        /**
         * The unit follows the token, so the value has to be a bare number: 15 gives Refresh in 15
         * s / Обновление через 15 с.
         */
        val depositRefreshIn = t("Refresh in %s s", "Обновление через %s с")
        val depositSectionExt = t("Deposit from another wallet", "Пополнение с другого кошелька")
        val depositSubmitLabel = t("Check and record", "Проверить и записать")
        val depositTapCopy = t("Tap to copy", "Нажмите, чтобы скопировать")
        val depositTdLabel = t("Total deposited", "Всего внесено")
        /**
         * Names stagenet in both languages, as aboutDisclaimer1 does. The text is fixed and does
         * not follow any setting.
         */
        val depositTestHint = t(
            "Stagenet only: send stagenet XMR to the vault address, then enter the amount and the transaction hash.",
            "Только stagenet: отправьте stagenet XMR на адрес хранилища, затем введите сумму и хэш транзакции.",
        )
        /**
         * Amount, then confirmation count, in the same order in both languages. The /10 is written
         * into the text, so a count of 3 reads confirmations: 3/10 and the total never comes from
         * a value.
         */
        val depositTrackItem = t("Incoming %s XMR · confirmations: %s/10", "Поступление %s XMR · подтверждений: %s/10")
        val depositTwBalance = t("Vault balance", "Баланс хранилища")
        /**
         * Three %s tokens in the same order in both languages, amount, block, transaction, so
         * filling them left to right works for either: 1.5, 1234 and abc give 1.5 XMR included in
         * block 1234, tx abc.
         */
        val depositTwIncluded = t("%s XMR included in block %s, tx %s", "%s XMR вошли в блок %s, транзакция %s")
        val depositTwPending = t("Sent, waiting for a block: tx %s", "Отправлено, ждём блок: транзакция %s")
        val depositTwSend = t("Deposit from test wallet", "Пополнить из тестового кошелька")
        val depositTxHashLabel = t("Transaction hash", "Хэш транзакции")
        val depositVaultAddressLabel = t("Vault address", "Адрес хранилища")
        val depositVaultLabel = t("Vault address", "Адрес хранилища")
        val depositVerifyFail = t(
            "The transaction was not found on chain or does not pay the vault.",
            "Транзакция не найдена в цепи или не пополняет хранилище.",
        )
        val dueTimeLabel = t("Due", "Срок")
        /**
         * exit_and_erase_confirm, exitVaultPdfConfirmBtn and exitVaultWipeConfirm are three
         * separate confirm labels with close wording; changing one leaves the other two as they
         * are.
         */
        val exit_and_erase_confirm = t("Exit and erase", "Выйти и стереть")
        val exit_vault = t("Exit vault", "Выход из хранилища")
        val exit_vault_explanation = t(
            "All vault data, keys and records will be erased from this device. The funds stay on chain: you can restore the vault from the Emergency Kit.",
            "С устройства будут стёрты все данные хранилища, ключи и записи. Средства остаются в цепи: хранилище можно восстановить по аварийному комплекту.",
        )
        val exitVaultPdfConfirmBtn = t("Erase and exit", "Стереть и выйти")
        val exitVaultPdfReprint = t("Print kit again", "Распечатать комплект снова")
        val exitVaultWipeConfirm = t("Erase vault from this device", "Стереть хранилище с устройства")
        val export_panic_pdf_question = t(
            "A copy of the Emergency Kit PDF is still on this device. It is erased with the vault. Have you saved or printed it?",
            "На устройстве ещё есть PDF аварийного комплекта. Он будет стёрт вместе с хранилищем. Вы сохранили или распечатали его?",
        )
        val export_panic_pdf_title = t("Emergency Kit PDF", "PDF аварийного комплекта")
        val f2AttackSignals = t("Attack signals", "Сигналы атаки")
        val gracePeriodTitle = t("Grace period", "Льготный период")
        val graceRemaining = t("Grace remaining", "Осталось льготного периода")
        /**
         * Goes through String.format, where %d requires an integer argument. Passing the heartbeat
         * number as a String throws IllegalFormatConversionException instead of printing it.
         */
        val hbDone = t("Heartbeat #%d sent.", "Сигнал жизни №%d отправлен.")
        /**
         * String.format arguments in order: heartbeat number and block height as integers, then a
         * string. Russian keeps the same order, so one call serves both, e.g. 3, 1500 and a time
         * text give #3 · block 1500 · followed by that text.
         */
        val hbEntry = t("#%d · block %d · %s", "№%d · блок %d · %s")
        /**
         * String.format with one %s, which accepts any value through its string form, so an error
         * message or an exception lands after the colon unchanged.
         */
        val hbErr = t("Heartbeat failed: %s", "Сигнал жизни не прошёл: %s")
        val hbErrBudget = t("Not enough funds for the heartbeat fee.", "Не хватает средств на комиссию сигнала.")
        val hbErrKeys = t("Keys are not available. Unlock the vault.", "Ключи недоступны. Разблокируйте хранилище.")
        val hbErrNoNet = t("No network connection.", "Нет связи с сетью.")
        val hbErrNoPublication = t("The vault plan was not found on chain.", "План хранилища не найден в цепи.")
        val hbErrPostVerify = t(
            "The heartbeat did not pass the check after sending.",
            "Сигнал не прошёл проверку после отправки.",
        )
        val hbErrRelay = t("The network did not accept the transaction.", "Сеть не приняла транзакцию.")
        val hbErrScanFailed = t("Chain scan failed.", "Сканирование цепи не удалось.")
        val hbErrScanNotDecrypted = t(
            "The plan found on chain could not be decrypted.",
            "Найденный в цепи план не расшифровался.",
        )
        val hbErrScanNotFound = t("Plan not found during the chain scan.", "План не найден при сканировании цепи.")
        val hbErrSession = t("Session locked. Unlock and try again.", "Сессия заблокирована. Разблокируйте и повторите.")
        val hbErrTimeout = t("The network did not answer in time.", "Сеть не ответила вовремя.")
        /**
         * String.format with %d: 7 gives Last heartbeat: #7 / Последний сигнал: №7.
         */
        val hbLastHb = t("Last heartbeat: #%d", "Последний сигнал: №%d")
        val hbLocked = t(
            "Vault outputs are still locked; the heartbeat waits for them to mature.",
            "Выходы хранилища ещё заблокированы; сигнал ждёт их созревания.",
        )
        val hbManualBtn = t("Send heartbeat", "Отправить сигнал")
        val hbManualInfo = t(
            "A heartbeat is a small transfer to yourself: it shows you are alive and keeps the plan in force. It costs a network fee. Send one now?",
            "Сигнал жизни — небольшой перевод самому себе: он показывает, что вы живы, и держит план в силе. Он стоит сетевой комиссии. Отправить сейчас?",
        )
        val hbModeAuto = t("Automatic", "Автоматически")
        val hbModeManual = t("Manual", "Вручную")
        val hbNoHbYet = t("No heartbeats yet.", "Сигналов ещё не было.")
        val hbResumeAuto = t("Resume automatic heartbeats", "Возобновить автоматические сигналы")
        val hbRunning = t("Sending heartbeat…", "Отправка сигнала…")
        /**
         * The 12-month span is a literal in both languages. It follows no value, so a change to
         * the fee budget period has to be made here by hand.
         */
        val hbSuspendBudget = t("the 12-month fee budget is used up", "исчерпан бюджет комиссий на 12 месяцев")
        /**
         * String.format with %s. hbSuspendBudget and hbSuspendNet are lower-case fragments that
         * read correctly after this colon, e.g. Heartbeats paused: no connection to a node.
         */
        val hbSuspended = t("Heartbeats paused: %s", "Сигналы приостановлены: %s")
        val hbSuspendNet = t("no connection to a node", "нет связи с узлом")
        val hbTitle = t("Heartbeat", "Сигнал жизни")
        val heartbeatCountdown = t("Next heartbeat due", "До следующего сигнала")
        val heirEntryChecking = t("Checking…", "Проверка…")
        val heirEntryErrHeight = t("Enter a valid start block height.", "Введите корректную высоту начального блока.")
        /**
         * 64 hexadecimal characters encode 32 bytes. The same 64 appears in heirEntryK3, so both
         * texts must change together if the key length does.
         */
        val heirEntryErrHex = t(
            "Key K3 is not valid: 64 hex characters expected.",
            "Ключ К3 некорректен: нужны 64 шестнадцатеричных символа.",
        )
        val heirEntryErrKeyAddress = t("Key K3 does not match the vault address.", "Ключ К3 не подходит к адресу хранилища.")
        val heirEntryErrNoCfg = t("The vault plan was not found on chain.", "План хранилища не найден в цепи.")
        val heirEntryErrNotHeir = t(
            "This key does not belong to an heir of this vault.",
            "Этот ключ не принадлежит наследнику этого хранилища.",
        )
        val heirEntryErrOwnAddr = t(
            "Enter a valid Monero address for your payout.",
            "Введите корректный адрес Monero для своей выплаты.",
        )
        val heirEntryErrPin = t("The PINs do not match.", "PIN-коды не совпадают.")
        /**
         * Says at least six digits, while setupCreatePin and setupErrPinShort ask for exactly six.
         * Each text has to match the check on its own path, heir entry or owner setup.
         */
        val heirEntryErrPinShort = t("The PIN must have at least 6 digits.", "PIN должен содержать не меньше 6 цифр.")
        val heirEntryErrVaultAddr = t("Enter a valid vault address.", "Введите корректный адрес хранилища.")
        val heirEntryHeight = t("Publication block height", "Высота блока публикации")
        val heirEntryK3 = t("Key K3 (64 hex characters)", "Ключ К3 (64 hex-символа)")
        val heirEntryOwnAddr = t("Your Monero address (as the owner entered it)", "Ваш адрес Monero (как его указал владелец)")
        val heirEntryPin = t("New PIN (at least 6 digits)", "Новый PIN (не меньше 6 цифр)")
        val heirEntryPinRepeat = t("Repeat the PIN", "Повторите PIN")
        val heirEntrySearching = t("Searching for the vault plan…", "Поиск плана хранилища…")
        val heirEntryTitle = t("Heir access", "Вход наследника")
        val heirPinHaveButton = t("I already have a PIN", "У меня уже есть PIN")
        val heirPinTitle = t("PIN of your heir session", "PIN вашей сессии наследника")
        val heirPinWrong = t("Wrong PIN.", "Неверный PIN.")
        val heirsAllVerifiedHint = t("All keys are verified. You can run the plan.", "Все ключи проверены. Можно выполнить план.")
        val heirsCheckBalance = t("Check balance", "Проверить баланс")
        val heirsClaimButton = t("Claim payout", "Получить выплату")
        val heirsClaimDone = t("Payout to heirs sent.", "Выплата наследникам отправлена.")
        /**
         * Not in the String.format list, so %s is replaced as text. XMR follows the token, so the
         * value must be a bare amount; the same holds for heirsClosePayout.
         */
        val heirsCloseGraduated = t("Already paid out under the plan: %s XMR", "Уже выплачено по плану: %s XMR")
        val heirsClosePayout = t("Total paid on close: %s XMR", "Выплачено при закрытии: %s XMR")
        val heirsCountLabel = t("Heirs", "Наследников")
        val heirsCreator = t("Creator", "Создатель")
        val heirsErrAddress = t("An heir's address is not valid.", "Адрес наследника некорректен.")
        val heirsErrAlreadyClosed = t("The vault is already closed.", "Хранилище уже закрыто.")
        val heirsErrBalance = t("Could not read the balance: %s", "Не удалось получить баланс: %s")
        val heirsErrBalanceUnavailable = t("The balance is unavailable right now.", "Баланс сейчас недоступен.")
        val heirsErrHeirsEmpty = t("The plan has no heirs.", "В плане нет наследников.")
        val heirsErrNotAllKeys = t(
            "Enter and verify every heir's key first.",
            "Сначала введите и проверьте ключи всех наследников.",
        )
        val heirsErrPayout = t("Payout failed: %s", "Выплата не удалась: %s")
        val heirsErrVaultKey = t("The vault key is wrong.", "Неверный ключ хранилища.")
        val heirsExecuteButton = t("Run plan", "Выполнить план")
        /**
         * Not in the String.format list, so %s is replaced as text. The value follows of in
         * English and the colon in Russian, so the same value fits either.
         */
        val heirsK2Label = t("K2 key of %s", "Ключ K2: %s")
        /**
         * 32 hexadecimal characters encode 16 bytes, half the 64-character length stated for K3 in
         * heirEntryErrHex and heirEntryK3.
         */
        val heirsK2Placeholder = t("32 hex characters", "32 шестнадцатеричных символа")
        val heirsKeyMismatch = t("Key does not match", "Ключ не совпал")
        val heirsKeyVerified = t("Key verified", "Ключ проверен")
        val heirsNameYou = t("You", "Вы")
        val heirsNoVault = t("No vault found.", "Хранилище не найдено.")
        /**
         * Holds a single %d and is not in the String.format list, so the count is replaced as
         * text: 2 gives Paid 2 heirs / Выплачено наследникам: 2. heirsOkNofNClose works the same
         * way.
         */
        val heirsOkNofN = t("Paid %d heirs.", "Выплачено наследникам: %d.")
        val heirsOkNofNClose = t("Vault closed, paid %d heirs.", "Хранилище закрыто, выплачено наследникам: %d.")
        val heirsPayoutError = t("Payout to heirs failed: %s", "Выплата наследникам не удалась: %s")
        val heirsQuorumHint = t(
            "Enough verified keys are needed to reach the quorum.",
            "Для кворума нужно достаточно проверенных ключей.",
        )
        /**
         * Two %d tokens filled as text. With successive replaceFirst calls the first value becomes
         * the verified count and the second the total, so 2 and then 3 give Quorum reached: 2 of 3
         * keys verified. Russian keeps the same order.
         */
        val heirsQuorumReached = t("Quorum reached: %d of %d keys verified.", "Кворум набран: проверено %d из %d ключей.")
        val heirsReasonClosed = t("The vault is closed.", "Хранилище закрыто.")
        val heirsReasonPreview = t("Could not prepare the plan: %s", "Не удалось подготовить план: %s")
        val heirsRetryButton = t("Retry", "Повторить")
        val heirsSessionExpired = t("The session has expired. Unlock again.", "Сессия истекла. Разблокируйте снова.")
        val heirsTitle = t("Heirs", "Наследники")
        val heirsUnlockFirst = t("Unlock the vault first.", "Сначала разблокируйте хранилище.")
        val heirsVerifyKeys = t("Verify keys", "Проверить ключи")
        val heirVaultErrBalance = t("Could not read the vault balance.", "Не удалось получить баланс хранилища.")
        val heirVaultErrClaim = t("The payout failed. Try again later.", "Выплата не удалась. Повторите позже.")
        val heirVaultExit = t("Exit", "Выйти")
        val heirVaultLock = t("Lock", "Заблокировать")
        val heirVaultNoteAfterClaim = t(
            "Your share has been sent. It arrives after a few confirmations.",
            "Ваша доля отправлена. Она придёт после нескольких подтверждений.",
        )
        val heirVaultNoteLocked = t(
            "Too early: the vault owner's term is still running.",
            "Рано: срок владельца хранилища ещё идёт.",
        )
        val heirVaultNoteNoFunds = t("No funds in the vault.", "В хранилище нет средств.")
        val heirVaultNoteNoShare = t("There is no share for you in this payout.", "В этой выплате для вас доли нет.")
        val heirVaultNoteTermEnd = t("The term has ended: you can claim your share.", "Срок истёк: вы можете получить свою долю.")
        val heirVaultShare = t("Your share", "Ваша доля")
        val heirVaultTitle = t("Inheritance", "Наследство")
        val identityNameLabel = t("Owner", "Владелец")
        val integrityBlockedExitBtn = t("Exit", "Выйти")
        val integrityBlockedText = t(
            "This copy of the app failed the integrity check. It may have been modified. Uninstall it and install the original package.",
            "Эта копия приложения не прошла проверку целостности — возможно, она изменена. Удалите её и установите оригинальный пакет.",
        )
        val integrityBlockedTitle = t("Integrity check failed", "Проверка целостности не пройдена")
        /**
         * String.format with one %d. English puts the count first and Russian last, which is fine
         * because a single argument has no order to keep: 3 gives 3 other files are hidden (not
         * APK). / Скрыто других файлов (не APK): 3.
         */
        val integrityBrowseHidden = t("%d other files are hidden (not APK).", "Скрыто других файлов (не APK): %d.")
        val integrityBrowseHint = t(
            "Pick the APK file you installed the app from.",
            "Выберите APK-файл, из которого установлено приложение.",
        )
        val integrityBrowseNoAccess = t(
            "No permission to read files. Grant access and refresh.",
            "Нет разрешения на чтение файлов. Дайте доступ и обновите.",
        )
        val integrityBrowseRefresh = t("Refresh", "Обновить")
        val integrityBrowseTitle = t("Choose the installer file", "Выбор установочного файла")
        val integrityBrowseUp = t("Up", "Вверх")
        val integrityChecking = t("Checking app integrity…", "Проверка целостности приложения…")
        val integrityNeedFileBody = t(
            "To check its integrity, the app needs the APK file it was installed from. Keep it in Downloads or pick it by hand.",
            "Для проверки целостности нужен APK-файл, из которого установлено приложение. Оставьте его в «Загрузках» или выберите вручную.",
        )
        val integrityNeedFileBtn = t("Choose file", "Выбрать файл")
        val integrityNeedFileTitle = t("Installer file needed", "Нужен установочный файл")
        val integrityPermBody = t(
            "The app reads its installer APK once to check that it has not been modified. Allow access to files.",
            "Приложение один раз читает свой установочный APK, чтобы убедиться, что его не изменили. Разрешите доступ к файлам.",
        )
        val integrityPermBtn = t("Grant access", "Дать доступ")
        val integrityPermTitle = t("File access", "Доступ к файлам")
        val lockBiometricBtn = t("Unlock with biometrics", "Разблокировать биометрией")
        val lockBody = t("Unlock to continue.", "Разблокируйте, чтобы продолжить.")
        val lockTitle = t("Vault locked", "Хранилище заблокировано")
        val lockUsePinBtn = t("Use PIN", "Ввести PIN")
        val logIn = t("Log in", "Войти")
        val menuAbout = t("About", "О программе")
        val menuClaim = t("Claim", "Получить выплату")
        val menuDeposit = t("Deposit", "Пополнить")
        val menuExitVault = t("Exit vault", "Выйти из хранилища")
        val menuHeirs = t("Heirs", "Наследники")
        val menuRescue = t("Rescue", "Спасение средств")
        val multiDeviceExplanation = t(
            "A signal means the vault was opened on another device. If it was not you, close the vault.",
            "Сигнал означает, что хранилище открывали на другом устройстве. Если это были не вы, закройте хранилище.",
        )
        val netNoLink = t(
            "No network connection. Check the connection and try again.",
            "Нет связи с сетью. Проверьте подключение и повторите.",
        )
        val no_just_exit = t("No, just exit", "Нет, просто выйти")
        val noHeirs = t(
            "No heirs in the plan: the funds return to the owner.",
            "В плане нет наследников: средства вернутся владельцу.",
        )
        val notSet = t("Not set", "Не задано")
        val onbExitApp = t("Exit app", "Выйти из приложения")
        val onbRestoredClosedBannerBody = t(
            "The restored vault had already been closed. Create a new vault or exit.",
            "Восстановленное хранилище уже было закрыто. Создайте новое хранилище или выйдите.",
        )
        val onbRestoredClosedBannerTitle = t("Vault already closed", "Хранилище уже закрыто")
        val ownerCloseAlreadyClosed = t("The vault is already closed.", "Хранилище уже закрыто.")
        val ownerCloseDoneButton = t("Done", "Готово")
        val ownerCloseErrNoAddress = t("No owner payout address is set.", "Адрес выплат владельца не задан.")
        val ownerCloseParticipantName = t("Owner", "Владелец")
        val ownerCloseRetryButton = t("Retry", "Повторить")
        val ownerCloseSuccessBody = t(
            "The funds have been sent to your payout address.",
            "Средства отправлены на ваш адрес выплат.",
        )
        val ownerCloseSuccessTitle = t("Vault closed", "Хранилище закрыто")
        val ownerCloseTxHash = t("Tx hash", "Хэш транзакции")
        val pinEnter = t("Enter PIN", "Введите PIN")
        val pinEnterPrompt = t("Enter your PIN", "Введите ваш PIN")
        val pinError = t("Wrong PIN", "Неверный PIN")
        val pinUnlocking = t("Unlocking…", "Разблокировка…")
        /**
         * {seconds} and {days} are named tokens, each present once per language, so replace fills
         * them by name and a translation may order them differently. Both describe one span, e.g.
         * 172800 s and 2 d, so they should be filled from the same value.
         */
        val planAllowed = t(
            "A payout is allowed now. Time left: {seconds} s (about {days} d).",
            "Выплата разрешена сейчас. Осталось: {seconds} с (около {days} дн.).",
        )
        /**
         * {minutes} and {days} describe one span, as in planAllowed: 2880 min is 2 d. Named tokens
         * let each be replaced once, wherever it stands in the text.
         */
        val planCanResetGraceBeforeClaim = t(
            "A heartbeat before the claim resets the grace period: {minutes} min (about {days} d).",
            "Сигнал жизни до получения сбрасывает льготный период: {minutes} мин (около {days} дн.).",
        )
        val plannedGraceAliveReset = t("Grace reset by heartbeat", "Сброс льготы сигналом")
        val processingClaim = t("Processing…", "Обработка…")
        val protectionAbuse = t(
            "Abuse: nobody can force a withdrawal before the plan allows it.",
            "Давление: никто не заставит снять средства раньше, чем разрешает план.",
        )
        val protectionBetrayal = t(
            "Betrayal: heirs cannot take the funds while you are alive.",
            "Предательство: наследники не возьмут средства, пока вы живы.",
        )
        val protectionCrisis = t(
            "Crisis: savings do not depend on a bank or a company.",
            "Кризис: сбережения не зависят от банка или компании.",
        )
        val protectionFamily = t(
            "Family: the funds reach your heirs even if nobody knew about them.",
            "Семья: средства дойдут до наследников, даже если о них никто не знал.",
        )
        val protectionFraud = t(
            "Fraud: there is no account to steal and no support to trick.",
            "Мошенничество: нет аккаунта для кражи и поддержки для обмана.",
        )
        val protectionImpulse = t(
            "Impulse: the payout plan protects savings from hasty spending.",
            "Импульс: план выплат бережёт сбережения от поспешных трат.",
        )
        val protectionInflation = t(
            "Inflation: savings are kept in XMR, not in cash.",
            "Инфляция: сбережения хранятся в XMR, а не наличными.",
        )
        val protectionIntro = t("The vault protects your savings from:", "Хранилище защищает сбережения от:")
        val protectionTitle = t("Protection", "Защита")
        /**
         * Ends with a colon and has no placeholder, so any error detail has to be shown after this
         * text rather than inserted into it, unlike hbErr or heirsErrPayout.
         */
        val records_saved_but_error = t(
            "Your records were saved, but an error occurred:",
            "Записи сохранены, но произошла ошибка:",
        )
        val recoveryErrNoConfig = t("The vault plan was not found on chain.", "План хранилища не найден в цепи.")
        val recoveryFallback = t("Trying a slower search…", "Пробуем медленный поиск…")
        val recoveryK2Invalid = t("Key K2 is not valid.", "Ключ К2 некорректен.")
        val recoveryK3ErrKeyAddress = t("Key K3 does not match the vault address.", "Ключ К3 не подходит к адресу хранилища.")
        val recoveryK3ErrNoCfg = t(
            "No vault plan for key K3 was found on chain.",
            "План хранилища для ключа К3 не найден в цепи.",
        )
        val recoveryStConvBip39 = t("Reading the BIP39 phrase…", "Чтение фразы BIP39…")
        val recoveryStConvMonero = t("Reading the 25-word Monero phrase…", "Чтение фразы Monero из 25 слов…")
        val recoveryStDecrypt = t("Decrypting the vault plan…", "Расшифровка плана хранилища…")
        val recoveryStKeysRestored = t("Keys restored.", "Ключи восстановлены.")
        val recoveryStKeysRestoredPartial = t("Keys partly restored.", "Ключи восстановлены частично.")
        val refresh = t("Refresh", "Обновить")
        val remember_my_choice = t("I have saved the kit", "Я сохранил комплект")
        val remember_my_choice_toggle_hint = t("Tick to confirm, then erase.", "Отметьте, чтобы подтвердить, затем сотрите.")
        val rescueDrainNote = t(
            "The vault wallet was emptied to your payout address.",
            "Кошелёк хранилища опустошён на ваш адрес выплат.",
        )
        val rescueF2NoClose = t(
            "In F2 mode the vault cannot be closed from here.",
            "В режиме F2 закрыть хранилище отсюда нельзя.",
        )
        val rescueK2AlreadyPaid = t("The funds have already been paid out.", "Средства уже выплачены.")
        val rescueK2ChainReady = t("Unlock block reached", "Блок разблокировки достигнут")
        val rescueK2NotDue = t("Closing with K2 is not due yet.", "Закрытие ключом К2 ещё не наступило.")
        val rescueK2PeriodRow = t("Period wallet", "Кошелёк периода")
        val rescueK2PrecheckBusy = t("Checking the chain…", "Проверка цепи…")
        val rescueK2PrecheckNoNet = t("No network: cannot check the chain.", "Нет сети: проверить цепь нельзя.")
        val rescueK2SweepDone = t("Funds moved.", "Средства перенесены.")
        /**
         * %t and %d are literal tokens here, not format conversions, since the field is not in the
         * String.format list; %t followed by a space would make String.format throw. With a
         * transaction id for %t and 4 for %d, it reads Transfer followed by the id and
         * confirmations: 4/10.
         */
        val rescueK2SweepProgress = t("Transfer %t · confirmations: %d/10", "Перенос %t · подтверждений: %d/10")
        /**
         * String.format with %d: a height held as Int or Long works, but one held as a String
         * throws IllegalFormatConversionException.
         */
        val rescueK2TipHeight = t("chain: %d", "цепь: %d")
        /**
         * The three rescueK2Unit texts repeat unitDaysShort, unitHoursShort and unitMinutesShort
         * word for word as separate fields.
         */
        val rescueK2UnitDays = t("d", "дн.")
        val rescueK2UnitHours = t("h", "ч")
        val rescueK2UnitMinutes = t("min", "мин")
        val rescueK2UnlockRow = t("Unlock block", "Блок разблокировки")
        /**
         * String.format with %d. The parentheses are part of the text, so 5 comes out as (5 blocks
         * left) / (осталось блоков: 5).
         */
        val rescueK2WaitBlocksLeft = t("(%d blocks left)", "(осталось блоков: %d)")
        /**
         * String.format with %s, which takes any value through its string form: a duration text of
         * 3 h gives about 3 h / примерно 3 h.
         */
        val rescueK2WaitEta = t("about %s", "примерно %s")
        val rescueK2WaitingBlock = t("Waiting for the unlock block", "Ждём блок разблокировки")
        /**
         * %d and %m are literal tokens filled as text. At Monero's two-minute block target, 4/10
         * leaves six blocks, about 12 minutes, so %d and %m are filled with 4 and 12.
         */
        val rescueK2WaitingSweep = t(
            "Transfer waiting for confirmations (%d/10), about %m min left.",
            "Перенос ждёт подтверждений (%d/10), осталось около %m мин.",
        )
        val rescueK2WaitStatus = t("Waiting for the unlock block", "Ждём блок разблокировки")
        val rescueVault = t("Rescue vault", "Спасти средства")
        val scanStRecoveryScan = t("Scanning the chain…", "Сканирование цепи…")
        val secGateNoChainCfg = t(
            "The vault plan was not found on chain; the operation is stopped.",
            "План хранилища не найден в цепи; операция остановлена.",
        )
        /**
         * sessionLocked is a bare label, while sessionLockedTitle is a full sentence with a
         * period; together with sessionLockedMessage they are three separate texts and not
         * interchangeable on screen.
         */
        val sessionLocked = t("Session locked", "Сессия заблокирована")
        val sessionLockedMessage = t("Unlock with your PIN to continue.", "Разблокируйте PIN-кодом, чтобы продолжить.")
        val sessionLockedTitle = t("Session locked. Unlock with your PIN.", "Сессия заблокирована. Разблокируйте PIN-кодом.")
        val sessionWarnBody = t("The session will lock soon due to inactivity.", "Сессия скоро заблокируется из-за бездействия.")
        val sessionWarnConfirm = t("I'm here", "Я здесь")
        /**
         * String.format with %d: 30 gives Locking in 30 s / Блокировка через 30 с.
         */
        val sessionWarnSecs = t("Locking in %d s", "Блокировка через %d с")
        val sessionWarnTitle = t("Still there?", "Вы здесь?")
        /**
         * %d is not in the String.format list, so it is replaced as text: 5 gives Auto-lock after
         * 5 min / Автоблокировка через 5 мин.
         */
        val settingsAutoLock = t("Auto-lock after %d min", "Автоблокировка через %d мин")
        val settingsLanguage = t("Language", "Язык")
        val settingsTitle = t("Settings", "Настройки")
        val setupAddHeir = t("Add heir", "Добавить наследника")
        /**
         * %s is replaced as text and is followed by XMR, so the value must be a bare number: 0.75
         * gives Balance of the vault: 0.75 XMR.
         */
        val setupClosedBalance = t("Balance of the vault: %s XMR", "Баланс хранилища: %s XMR")
        val setupClosedContinue = t("Keep the keys and set a PIN (funds are taken from the dashboard)", "Сохранить ключи и задать PIN (средства забираются с главного экрана)")
        /**
         * The date goes into %s as ready text, so its format is decided where it is rendered, not
         * here. The token ends the sentence in both languages, so the same value fits either.
         */
        val setupClosedTerm = t("The term of this vault ended on %s.", "Срок этого хранилища истёк %s.")
        val setupCreatePin = t("Create a 6-digit PIN for this device", "Создайте PIN из 6 цифр для этого устройства")
        /**
         * States that shares must total 100, e.g. two heirs at 60 and 40. The text only describes
         * the rule; the check itself lives elsewhere, and the two must agree.
         */
        val setupErrInput = t("Fill in the payout address, each heir's name and address; shares must add up to 100.", "Заполните адрес выплаты, имя и адрес каждого наследника; доли в сумме должны давать 100.")
        val setupErrNetwork = t("The network is unavailable. Try again later.", "Сеть недоступна. Повторите позже.")
        val setupErrPinMismatch = t("The PINs do not match.", "PIN-коды не совпадают.")
        val setupErrPinShort = t("The PIN must be 6 digits.", "PIN должен состоять из 6 цифр.")
        val setupErrWords = t("The K1 words are not valid", "Слова К1 некорректны")
        val setupFeeRefused = t("Publication refused: the service fee address failed its integrity check, and the vault is never published without the fee.", "Публикация отклонена: адрес сервисной комиссии не прошёл проверку целостности, а без комиссии хранилище не публикуется.")
        /**
         * %u and %l are distinct tokens, so each is replaced by name. The unlocked and locked
         * amounts cannot swap, even if a translation reorders them.
         */
        val setupFunds = t("Unlocked: %u XMR, locked: %l XMR", "Доступно: %u XMR, заблокировано: %l XMR")
        val setupFundsNone = t("No funds seen yet.", "Средства пока не поступили.")
        val setupHeight = t("Publication block height (optional)", "Высота блока публикации (необязательно)")
        val setupHeirAddress = t("Heir's Monero address", "Адрес Monero наследника")
        val setupHeirName = t("Heir's name", "Имя наследника")
        val setupHeirShare = t("Share, %", "Доля, %")
        val setupIAmHeir = t("I am an heir", "Я наследник")
        /**
         * The word counts given here, 12 to 24 for BIP39 and 25 for Monero, match the two reading
         * steps named by recoveryStConvBip39 and recoveryStConvMonero.
         */
        val setupK1Words = t("K1 words (12-24 BIP39 or 25 Monero words)", "Слова К1 (12-24 BIP39 или 25 слов Monero)")
        val setupKitTitle = t("MiroVo emergency kit", "Аварийный комплект MiroVo")
        val setupKitWarning = t("Write down or print these keys and keep them safe: K3 is shown only now.", "Запишите или распечатайте эти ключи и храните их надёжно: К3 показывается только сейчас.")
        val setupNewVault = t("Create a new vault", "Создать новое хранилище")
        val setupNext = t("Next", "Далее")
        val setupPinRepeat = t("Repeat the PIN", "Повторите PIN")
        val setupPrintKit = t("Print the kit", "Распечатать комплект")
        val setupPublish = t("Pay the fee and publish", "Оплатить комиссию и опубликовать")
        val setupRefresh = t("Refresh", "Обновить")
        val setupRestore = t("Restore", "Восстановить")
        val setupRestoreK1 = t("Restore with K1 words and K2", "Восстановить по словам К1 и К2")
        val setupRestoreK3 = t("Restore with K3 and the vault address", "Восстановить по К3 и адресу хранилища")
        val setupReverseScan = t("Search from the newest block down", "Искать от новейшего блока вниз")
        val setupSavePin = t("Save PIN", "Сохранить PIN")
        val setupTitle = t("Vault setup", "Настройка хранилища")
        val setupVaultAddress = t("Vault address", "Адрес хранилища")
        /**
         * String.format with %s, which accepts any argument through its string form, so an Int
         * index gives Slot 3 without converting it first.
         */
        val slotLabelWithIndex = t("Slot %s", "Слот %s")
        val statusClosedNoAccess = t("Vault closed: no access to funds.", "Хранилище закрыто: доступа к средствам нет.")
        val statusUnknown = t("Unknown", "Неизвестно")
        val tabAbout = t("About", "О программе")
        val tabF1 = t("F1", "F1")
        val tabF2 = t("F2", "F2")
        val tabF3 = t("F3", "F3")
        val tabSettings = t("Settings", "Настройки")
        val thank_you_for_using = t("Thank you for using MiroVo.", "Спасибо, что пользовались MiroVo.")
        val unitDaysShort = t("d", "дн.")
        val unitHoursShort = t("h", "ч")
        val unitMinutesShort = t("min", "мин")
        val vaultClosedWarning = t(
            "This vault is closed. Its funds have been paid out.",
            "Это хранилище закрыто. Его средства выплачены.",
        )
        val vaultNotFound = t("Vault not found.", "Хранилище не найдено.")
        val vaultNotIdentified = t("Vault not identified.", "Хранилище не определено.")
        val vaultNotLoadedLabel = t("Vault not loaded", "Хранилище не загружено")
        val vaultStatusLabel = t("Vault status", "Статус хранилища")
        val yes = t("Yes", "Да")
    }

    /**
     * Both bundles are built when Strings is initialized, whether or not both languages are ever
     * used, and they keep all their texts in memory from then on.
     */
    private val ru = Bundle(english = false)
    private val en = Bundle(english = true)

    /** The bundle for [lang]: "en" gives English; "ru" and any other code give Russian. */
    fun forLang(lang: String): Bundle = if (lang == "en") en else ru
}

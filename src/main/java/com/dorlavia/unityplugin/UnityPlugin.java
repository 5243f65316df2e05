package com.dorlavia.unityplugin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.dorlavia.plugin.Plugin;
import com.unity3d.player.UnityPlayer;

/**
 * Unity 플러그인
 * 
 */
public class UnityPlugin {

	/**
     * 초기 설정 (액티비티 init 시 필요)
     * @param activity 현재 액티비티 (Ex) this)
     */
	public static void setInit(Activity activity){
		Plugin.setInit(activity);
	}

	/**
     * App ID 설정 (SDK 초기화 시 1회 필요)
     * @param appID 발급된 App ID
     */
	public static void setAppID(String appID){
		Plugin.setAppID(appID);
	}

	/**
     * App Version 설정 (SDK 초기화 시 1회 필요)
     * @param appVersion App Version (Ex) "0.8.7")
     */
	public static void setAppVersion(String appVersion){
		Plugin.setAppVersion(appVersion);
	}

	/**
     * Service Key 설정 (SDK 초기화 시 1회 필요)
     * @param serviceKey 발급된 Service Key
     */
	public static void setServiceKey(String serviceKey){
		Plugin.setServiceKey(serviceKey);
	}

	/**
     * Secret Key 설정 (SDK 초기화 시 1회 필요)
     * @param secretKey 발급된 Secret Key
     */
	public static void setSecretKey(String secretKey){
		Plugin.setSecretKey(secretKey);
	}

    /**
     * 유니크 유저키 설정 - 유저 생성 및 로그인 시 필요
     * @param uniqueUserID 게임사에서 저장하고 있는 게임내 유니크 정보
     */
	public static void setUniqueUserID(String uniqueUserID){
		Plugin.setUniqueUserID(uniqueUserID);
	}

	/**
     * 유저 이름 설정
     * @param userName 유저 이름
     */
	public static void setUserName(String userName){
		Plugin.setUserName(userName);
	}

	/**
     * SDK 언어 설정  (SDK 초기화 시 설정)
     * @param lang 언어 지역코드  (Ex. "ko", "en", "cn", "tw", "jp" 등...)
     */
	public static void setLanguage(String lang){
		Plugin.setLanguage(lang);
	}


    /**
     * 유저를 초대하기 위한 유니크코드 설정 - 서버에서 생성해주신 리퍼럴값을 넣어주시면 됩니다.
	 * 
     * @param inviteCode 초대하기 위한 리퍼럴 값
     */
	public static void setInviteCode(String inviteCode){
		Plugin.setInviteCode(inviteCode);
	}

    /**
     * 초대한 유저의 요청코드 설정 (none, invite, reward, accept, complete, clear)
     * 
     * @param value 초대코드 값들 (none, invite, reward, accept, complete, clear)
     */
	public static void setInviteUserRequestCode(String value){
		Plugin.setInviteUserRequestCode(value);
	}

    /**
     * 통계 자료 보내기 (5AU, ADAU... 등)
     * @param statsCode 통계코드 (입장("in"), 퇴장("out"), 4AU ("uu_4"), 5AU ("au_5"), 6AU ("ru_6"), ADAU ("pu_7"), SDAU ("pu_8"), AWAU ("pu_9"), 결제한 사람 ("pv"), 게임 포기율 ("give_up_rate"), 평균 플레이시간 ("avg_play_time") 등)
     */
	public static void stats(String statsCode){
		Plugin.stats(statsCode);
	}

    /**
     * 통계 변경을 위한 입장 설정 Wrapper - 통계를 위한 Stats 호출
     */
	public static void statsAccess() {
		// Same as stats("in"); the literal code must match the one listed for stats.
		Plugin.stats("in");
	}

    /**
     * 통계 변경을 위한 퇴장 설정 Wrapper - 통계를 위한 Stats 호출
     */
	public static void statsExit() {
		// Same as stats("out"); the literal code must match the one listed for stats.
		Plugin.stats("out");
	}

    /**
     * Access Event
     */
	public static void accessEvent() {
		Plugin.accessEvent();
	}

    /**
     * 포럼을 위한 게시판 정보 호출 : 특정 게시판으로 포럼이 바로 호출되도록 설정
     * @param boardFlag 게시판 구분값
     * @param pageType - 0=게시판형(BBS_LIST), 1=카드형(CARD_LIST), 2=쓰레드형(THREAD_LIST)
     */
	public static void forumThread(String boardFlag, int pageType) {
		// The pageType values are 0 for board, 1 for card and 2 for thread, as documented above.
		Plugin.forumThread(boardFlag, pageType);
	}

    /**
     * 포럼을 위한 게시판 정보 호출 : 특정 페이지 스타일로 포럼을 호출
     * @param pageType - 0=게시판형(BBS_LIST), 1=카드형(CARD_LIST), 2=쓰레드형(THREAD_LIST)
     */
	public static void forumThread(int pageType) {
		Plugin.forumThread(pageType);
	}

    /**
     * 쿠폰 입력
     * @param couponNumber 쿠폰 번호
     */
	public static void coupon(String couponNumber){
		Plugin.coupon(couponNumber);
	}

    /**
     * 쿠폰 입력(확인 다이얼로그 액션 사용)
     * @param couponNumber 쿠폰 번호
     * @param isDialog - 확인 다이얼로그 액션 사용 여부
     */
	public static void coupon(String couponNumber, boolean isDialog){
		Plugin.coupon(couponNumber, isDialog);
	}


    /**
     * 내 우편함 호출
     */
	public static void postbox(){
		Plugin.postbox();
	}

    /**
     * 아이템 사용
     * @param itemID  사용 할 ID
     */
	public static void postboxItemUse(String itemID){
		Plugin.postboxItemUse(itemID);
	}

    /**
     * 아이템 전달
     * @param receiverID 친구 코드
     * @param coin  전달 할 코인 양
     * @param key  전달 할 키 양
     * @param msg  전달 할 메세지
     */
	public static void postboxItemSend(String receiverID, int coin, int key, String msg){
		Plugin.postboxItemSend(receiverID, coin, key, msg);
	}
    /**
     * 아이템 전달
     * @param receiverID 친구 코드
     * @param coin  전달 할 coin
     * @param key  전달 할 key 값
     */
	public static void PostboxItemSend(String receiverID, int coin, int key){
		// This is a separate method from postboxItemSend and is distinguished only by the capital
		// P; callers must use the exact name.
		Plugin.PostboxItemSend(receiverID, coin, key);
	}


    /**
     * 친구에게 아이템 전달
     * @param sender  발송자 ID
     * @param receiverFriendID  친구 ID
     * @param coin  전달할 아이템 수량
     * @param key 전달할 키
     * @param msg 전달 메세지
     */
	public static void postboxItemSendFriend(String sender, String receiverFriendID, int coin, int key, String msg){
		Plugin.postboxItemSendFriend(sender, receiverFriendID, coin, key, msg);
	}

    /**
     * 친구에게 아이템 전달
     * @param sender  발송자 ID
     * @param receiverFriendID  친구 ID
     * @param coin  전달할 아이템 수량
     * @param key 전달할 키
     */
	public static void postboxItemSendFriend(String sender, String receiverFriendID, int coin, int key){
		Plugin.postboxItemSendFriend(sender, receiverFriendID, coin, key);
	}


    /**
     * 구독 등록
     * @param itemID  아이템 ID
     * @param count  아이템 카운트
     */
	public static void postboxSubscriptionRegister(String itemID, long count){
		Plugin.postboxSubscriptionRegister(itemID, count);
	}


	/**
	 * 구독 등록
	 *
	 * @param messageCode 푸시 코드 (String 값)
	 */
	public static void postboxSubscriptionRegister(String messageCode){
		Plugin.postboxSubscriptionRegister(messageCode);
	}


    /**
     * 구독 취소
     * @param messageCode 푸시 코드 (String 값)
     */
	public static void postboxSubscriptionCancel(String messageCode){
		Plugin.postboxSubscriptionCancel(messageCode);
	}


    /**
     * 사서함 삭제
     */
	public static void postboxClear(){
		Plugin.postboxClear();
	}


    /**
     * 인앱 결제 처리. 구글 플레이 스토어를 통해 구매한 상품을 인증
     *
     * @param receiptData 인증 데이터. 구글 플레이 스토어가 반환한 JSON 데이터
     * @param signatureToken 인증 서명. 구글 플레이 스토어가 반환한 Signature 값.
     * @param productID 인증할 아이템. 구글 콘솔 인벤토리에 등록된 상품 아이디.
     * @param price 결제 금액. 구글 콘솔 인벤토리에 등록된 상품 가격.
     * @param priceAmountMicros 결제 금액. 구글 콘솔 인벤토리에 등록된 상품 가격 ( MicroUnit 단위 )
     */
    public static void iapAndroid(String receiptData, String signatureToken, String productID, String price, double priceAmountMicros){
        // priceAmountMicros is in micro-units, so a price of 1.99 is passed as 1990000.
        Plugin.iapAndroid(receiptData, signatureToken, productID, price, priceAmountMicros);
    }

    /**
     * 인앱 결제 처리. 구글 플레이 스토어를 통해 구매한 상품을 인증
     *
     * @param receiptData 인증 데이터. 구글 플레이 스토어가 반환한 JSON 데이터
     * @param signatureToken 인증 서명. 구글 플레이 스토어가 반환한 Signature 값.
     * @param productID 인증할 아이템. 구글 콘솔 인벤토리에 등록된 상품 아이디.
     * @param price 결제 금액. 구글 콘솔 인벤토리에 등록된 상품 가격.
     * @param priceAmountMicros 결제 금액. 구글 콘솔 인벤토리에 등록된 상품 가격 ( MicroUnit 단위 )
     * @param isSubscribe 구독 결제 여부
     */
    public static void iapAndroid(String receiptData, String signatureToken, String productID, String price, double priceAmountMicros, boolean isSubscribe){
        // This is the same as the five-argument form, with the subscription flag added.
        Plugin.iapAndroid(receiptData, signatureToken, productID, price, priceAmountMicros, isSubscribe);
    }

    /**
     * 원스토어 결제 (한국 전용)
     *
     * @param receiptData 인증 데이터. 원스토어 스토어가 반환한 JSON 데이터
     * @param signatureToken 인증 서명. 원스토어 스토어가 반환한 Signature 값.
     * @param productID 인증할 아이템. 원스토어 인벤토리에 등록된 상품 아이디.
     * @param price  결제 금액. 원스토어 인벤토리에 등록된 상품 가격.
     * @param priceAmountMicros 결제 금액 ( MicroUnit 단위 )
     * @param isSubscribe 구독 결제 여부
     */
	public static void iapAndroidOneStoreKR(String receiptData, String signatureToken, String productID, String price, double priceAmountMicros, boolean isSubscribe) {
		// priceAmountMicros uses micro-units here as well, so 1200 is passed as 1200000000.
		Plugin.iapAndroidOneStoreKR(receiptData, signatureToken, productID, price, priceAmountMicros, isSubscribe);
	}

    /**
     * 원스토어 결제 (한국 전용)
     *
     * @param receiptData 인증 데이터. 원스토어 스토어가 반환한 JSON 데이터
     * @param signatureToken 인증 서명. 원스토어 스토어가 반환한 Signature 값.
     * @param productID 인증할 아이템. 원스토어 인벤토리에 등록된 상품 아이디.
     * @param price  결제 금액. 원스토어 인벤토리에 등록된 상품 가격.
     * @param priceAmountMicros 결제 금액 ( MicroUnit 단위 )
     * @param isSubscribe 구독 결제 여부
     * @param isDebug 디버그 여부
     */
	public static void iapAndroidOneStoreKR(String receiptData, String signatureToken, String productID, String price, double priceAmountMicros, boolean isSubscribe, boolean isDebug) {
		Plugin.iapAndroidOneStoreKR(receiptData, signatureToken, productID, price, priceAmountMicros, isSubscribe, isDebug);
	}

    /**
     * 스토리지 데이터 저장
     * @param key         저장 할 키 값
     * @param value       저장 할 키에 대한 값
     * @param globalShare 다른 게임과 데이터 공유 여부 (true : 공유, false : 단독 저장)
     */
	public static void storageSave(String key, String value, Boolean globalShare){
		// globalShare is a boxed Boolean, so a null argument is possible here and is passed
		// through unchanged.
		Plugin.storageSave(key, value, globalShare);
	}


    /**
     * 스토리지 데이터 호출
     * @param key 저장 했던 키 값
     */
	public static void storageLoad(String key){
		Plugin.storageLoad(key);
	}

    /**
     * 랭킹 시즌 설정
     * @param seasonDate 랭킹 시즌 정보 (Ex) "YYYY_MM" - 년_월)
     */
	public static void rankingSeason(String seasonDate){
		// The expected season format is year_month, for example "2020_01".
		Plugin.rankingSeason(seasonDate);
	}

    /**
     * 랭킹 스코어 등록 (점수 등록이 필요한 매 경기마다 호출)
     * @param rankingCode 랭킹 코드
     * @param score 스코어
     * @param metaData 기타 메타 데이터
     */
	public static void rankingRecord(String rankingCode, long score, String metaData){
		Plugin.rankingRecord(rankingCode, score, metaData);
	}


    /**
     * 랭킹 정보 호출
     * @param rankingCode 랭킹 코드
     * @param limit 요청 개수
     */
	public static void rankingList(String rankingCode, int limit){
		// This two-argument overload is separate from the start/limit form; the int here is the
		// request count.
		Plugin.rankingList(rankingCode, limit);
	}


    /**
     * 랭킹 정보 호출 - 일반 랭킹
     * @param rankingCode 랭킹 코드
     * @param start 랭킹 시작 오프셋
     * @param limit 요청 개수
     */
	public static void rankingList(String rankingCode, int start, int limit){
		Plugin.rankingList(rankingCode, start, limit);
	}


    /**
     * 랭킹 정보 호출 - 내 랭킹 정보만 호출
     * @param rankingCode 랭킹 코드
     */
	public static void rankingPersonal(String rankingCode){
		Plugin.rankingPersonal(rankingCode);
	}


    /**
     * 랭킹 정보 호출 - 해당 시즌 내 랭킹 정보만 호출
     * @param rankingCode 랭킹 코드
     * @param seasonId 특정 시즌 ID
     */
	public static void rankingPersonal(String rankingCode, int seasonId) {
		Plugin.rankingPersonal(rankingCode, seasonId);
	}


	/**
	 * 초대
	 * 
	 * @param shareTitle 공유하기 창의 제목
	 */
	public static void invite(String shareTitle) {
		Plugin.invite(shareTitle);
	}


	/**
	 * 배너 오픈
	 */
	public static void openBanner() {
		Plugin.openBanner();
	}


	/**
	 * 포럼 오픈
	 */
	public static void openForum() {
		Plugin.openForum();
	}


	/**
	 * 포럼 뷰 오픈
	 * 
	 * @param urlString 주소
	 */
	public static void openForumView(String urlString) {
		Plugin.openForumView(urlString);
	}


	/**
	 * 고객센터 항목 추가
	 * 
	 * @param key 항목키
	 * @param value 항목값
	 */
	public static void setHelpDeskOptional(String key, String value) {
		Plugin.setHelpDeskOptional(key, value);
	}


	/**
	 * 고객센터 오픈
	 */
	public static void openHelpDesk() {
		Plugin.openHelpDesk();
	}


	/**
	 * SNS 공유
	 * 
	 * @param subject 제목
	 * @param text 글
	 */
	public static void openShare(String subject, String text) {
		Plugin.openShare(subject, text);
	}


	/**
	 * 500ms 후 초대 코드, 요청 코드, ADID 와 Access Event 요청을 유니티로 메세지 보내기
	 */
	public static void accessEventRequestValues() {
		// The getters are read when the task runs, not when it is posted, so values set during the
		// delay are included.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The request code is sent only when an invite code exists, so a request code
				// without an invite code never reaches Unity.
				if (Plugin.getInviteCode() != null) {
					// Every message goes to the Unity GameObject named "DorlaVia"; renaming that
					// object on the Unity side breaks all of these callbacks without any error
					// here.
					UnityPlayer.UnitySendMessage("DorlaVia", "sendMessageInviteCode", Plugin.getInviteCode());
					if (Plugin.getInviteUserRequestCode() != null) {
						UnityPlayer.UnitySendMessage("DorlaVia", "sendMessageInviteUserRequestCode", Plugin.getInviteUserRequestCode());
					}
				}

				// The ADID is checked separately from the invite values, so it can be sent even
				// when there is no invite code.
				if (Plugin.getADID() != null) {
					UnityPlayer.UnitySendMessage("DorlaVia", "sendMessageADID", Plugin.getADID());
				}

				// This access-event message is always sent last, with the literal text "Null" as
				// its argument, whether or not any of the values above were sent.
				UnityPlayer.UnitySendMessage("DorlaVia", "sendMessageAccessEventRequest", "Null");
			}
		};

		Handler handler = new Handler(Looper.getMainLooper());
		// Bound to the main Looper, so it can be called from the engine's thread, which has none;
		// the task runs on the main thread about 500 ms later.
		handler.postDelayed(runnable, 500L);
	}
}

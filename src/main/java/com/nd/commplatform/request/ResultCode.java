/*
 * Holds numeric result codes as short constants; values run from -5 to 1005, all inside short's
 * range, so comparing one with an int code only widens it. Negative values are produced by the
 * client, and PhoneVerifyRequest uses the same values as literals: -1 when no NetHandler could be
 * made, -2 for a failed start or transfer, and -3 for an empty or unparsable reply. CODE_602_B and
 * CODE_603_B repeat 602 and 603, so a lookup by value cannot tell them apart from CODE_602 and
 * CODE_603.
 */
package com.nd.commplatform.request;

/**
 * 错误码实体
 * 
 * 
 */
public class ResultCode {

    // -100~-1 该区间错误码作为客户端自定义错误码使用

    public static final short CODE_NEG_1 = -1;

    /**
     * PhoneVerifyRequest reports this value when its start or error listener gets a nonzero result
     * for its request.
     */
    public static final short CODE_NEG_2 = -2;

    /**
     * PhoneVerifyRequest reports this value for an empty buffer or for a reply that
     * ResponsePacket2 marks invalid.
     */
    public static final short CODE_NEG_3 = -3;

    /**
     * Values -1 to -5 are already taken, so a new client code has to start at -6 and stay above
     * -101.
     */
    public static final short CODE_NEG_4 = -4;

    public static final short CODE_NEG_5 = -5;

    /**
     * Positive codes are read from the reply packet; PhoneVerifyRequest logs any nonzero value as
     * an error and still passes it to the callback.
     */
    public static final short CODE_1 = 1;

    /**
     * On this value PhoneVerifyRequest sets SessionState.loggedIn to false and
     * SessionState.sessionId to null before notifying.
     */
    public static final short CODE_2 = 2;

    public static final short CODE_3 = 3;

    public static final short CODE_4 = 4;

    public static final short CODE_5 = 5;

    public static final short CODE_6 = 6;

    public static final short CODE_101 = 101;

    public static final short CODE_103 = 103;

    public static final short CODE_104 = 104;

    public static final short CODE_105 = 105;

    public static final short CODE_201 = 201;

    public static final short CODE_202 = 202;

    public static final short CODE_206 = 206;

    public static final short CODE_207 = 207;

    public static final short CODE_208 = 208;

    public static final short CODE_209 = 209;

    /**
     * Declaration order does not follow value: 7 to 14 come after the 200s, so look up a value
     * across the whole class before adding a code.
     */
    public static final short CODE_7 = 7;

    public static final short CODE_8 = 8;

    public static final short CODE_9 = 9;

    public static final short CODE_10 = 10;

    public static final short CODE_11 = 11;

    public static final short CODE_12 = 12;

    public static final short CODE_13 = 13;

    public static final short CODE_14 = 14;

    public static final short CODE_301 = 301;

    public static final short CODE_302 = 302;

    public static final short CODE_303 = 303;

    public static final short CODE_304 = 304;

    public static final short CODE_305 = 305;

    public static final short CODE_306 = 306;

    /**
     * 当前游戏为周卡用户，无法再次开通周卡
     */
    public static final short CODE_307 = 307;

    /**
     * 当前游戏为月卡用户，无法再次开通月卡
     */
    public static final short CODE_308 = 308;

    public static final short CODE_309 = 309;

    public static final short CODE_331 = 331;

    public static final short CODE_332 = 332;

    public static final short CODE_401 = 401;

    public static final short CODE_402 = 402;

    public static final short CODE_404 = 404;

    public static final short CODE_411 = 411;

    public static final short CODE_412 = 412;

    public static final short CODE_413 = 413;

    public static final short CODE_421 = 421;

    public static final short CODE_422 = 422;

    public static final short CODE_451 = 451;

    public static final short CODE_403 = 403;

    /**
     * 购买周卡。领取周卡每日奖励时钱不够错误码
     */
    public static final short CODE_310 = 310;

    /**
     * 登录输入的密码与原密码相同
     */
    public static final short CODE_15 = 15;

    /**
     * 绑定ID已被注册绑定数据库中错误码
     */
    public static final short CODE_333 = 333;

    /**
     * 补充数据不全错误码
     */
    public static final short CODE_311 = 311;

    /**
     * 订单校验失败错误码
     */
    public static final short CODE_312 = 312;

    /**
     * 去绑定已存在错误码（和333有冲突）
     */
    public static final short CODE_334 = 334;

    /**
     * 两步验证提交的手机号与原手机号不匹配错误码
     */
    public static final short CODE_335 = 335;

    /**
     * 参数MAC错误码
     */
    public static final short CODE_405 = 405;

    /**
     * 参数Signature错误码
     */
    public static final short CODE_461 = 461;

    /**
     * 参数PackageList错误码
     */
    public static final short CODE_462 = 462;

    /**
     * 本月已经转账至钱包了，无法再次转账
     */
    public static final short CODE_16 = 16;

    /**
     * 流水金额>= 5000 ，仅以信封形式自动转账
     */
    public static final short CODE_17 = 17;

    /**
     * 联运前置交易错误码
     */
    public static final short CODE_406 = 406;

    /**
     * Declared among the 400s although its value is 100; the compiler accepts repeated values, so
     * only a manual check keeps a new constant unique.
     */
    public static final short CODE_100 = 100;

    /**
     * 请求结果未知错误码
     */
    public static final short CODE_407 = 407;

    public static final short CODE_501 = 501;

    public static final short CODE_502 = 502;

    public static final short CODE_503 = 503;

    public static final short CODE_510 = 510;

    public static final short CODE_511 = 511;

    /**
     * 礼包密码已经使用过了
     */
    public static final short CODE_52 = 52;

    /**
     * 获取公告条件不满足
     */
    public static final short CODE_21 = 21;

    /**
     * 绑定的手机号与激活的手机号不匹配错误码
     */
    public static final short CODE_24 = 24;

    /**
     * 无效的订单错误码
     */
    public static final short CODE_313 = 313;

    /**
     * 充值的联运点数无消耗，请直接到手机基地兑换
     */
    public static final short CODE_314 = 314;

    /**
     * 领取联运点数
     */
    public static final short CODE_431 = 431;

    /**
     * 占位订单一分钟内不允许转账
     */
    public static final short CODE_432 = 432;

    /**
     * 新用户使用旧版SDK错误码
     */
    public static final short CODE_18 = 18;

    /**
     * 限制今日无法登陆
     */
    public static final short CODE_315 = 315;

    /**
     * 消耗点数不足错误码
     */
    public static final short CODE_20 = 20;

    /**
     * 红包密码不正确，请重新输入
     */
    public static final short CODE_19 = 19;

    /**
     * 兑储值卡的金额为0错误码
     */
    public static final short CODE_408 = 408;

    /**
     * 本期挖宝已领满,整点后再来
     */
    public static final short CODE_602 = 602;

    /**
     * 本期挖宝已领满,整点后再来
     */
    public static final short CODE_603 = 603;

    /**
     * 设备信息验证不通过
     */
    public static final short CODE_106 = 106;

    /**
     * MAC不一致错误码
     */
    public static final short CODE_107 = 107;

    /**
     * 连续多次掺遭遇不一致错误码
     */
    public static final short CODE_108 = 108;

    /**
     * 不可转账至钱包
     */
    public static final short CODE_512 = 512;

    public static final short CODE_53 = 53;

    /**
     * 活动每次领取人数已达目标，等待开启中错误码
     */
    public static final short CODE_601 = 601;

    /**
     * 活动每次领取人数已达目标，等待开启中错误码
     */
    public static final short CODE_602_B = 602;

    /**
     * 活动每次领取人数已达目标，等待开启中错误码
     */
    public static final short CODE_603_B = 603;

    /**
     * A switch cannot list both CODE_602 and CODE_602_B as case labels, because duplicate case
     * values do not compile; the same holds for CODE_603 and CODE_603_B.
     */
    public static final short CODE_604 = 604;

    /**
     * 账号无账户错误码
     */
    public static final short CODE_608 = 608;

    /**
     * 复制错误码
     */
    public static final short CODE_606 = 606;

    /**
     * 31 is declared apart from 32 to 39, which appear further down.
     */
    public static final short CODE_31 = 31;

    /**
     * 6字节特征码重复错误码
     */
    public static final short CODE_607 = 607;

    /**
     * 玩家有被邀请信息错误码
     */
    public static final short CODE_609 = 609;

    /**
     * 玩家有设置邀请文案错误码
     */
    public static final short CODE_621 = 621;

    /**
     * 玩家有被邀请成功信息错误码
     */
    public static final short CODE_622 = 622;

    /**
     * 游戏无注册信息错误码
     */
    public static final short CODE_610 = 610;

    /**
     * 加载扩展凭证信息错误码
     */
    public static final short CODE_98 = 98;

    public static final short CODE_97 = 97;

    public static final short CODE_32 = 32;

    public static final short CODE_33 = 33;

    public static final short CODE_34 = 34;

    /**
     * 取消验证码错误码
     */
    public static final short CODE_35 = 35;

    /**
     * 密码验证错误码
     */
    public static final short CODE_36 = 36;

    /**
     * 手机使用预注册验证码错误码
     */
    public static final short CODE_37 = 37;

    /**
     * 验证码逻辑未通过错误码
     */
    public static final short CODE_38 = 38;

    /**
     * 下行数据出错
     */
    public static final short CODE_39 = 39;

    /**
     * 用户关联工会错误码
     */
    public static final short CODE_801 = 801;

    /**
     * 老用户绑定新用户错误码
     */
    public static final short CODE_96 = 96;

    /**
     * 此用户有其它信息错误码
     */
    public static final short CODE_54 = 54;

    /**
     * 激活码不存在或已使用错误码
     */
    public static final short CODE_55 = 55;

    /**
     * 绑定的手机号已被其它用户注册错误码
     */
    public static final short CODE_56 = 56;

    public static final short CODE_57 = 57;

    /**
     * 激活码未被提现错误码
     */
    public static final short CODE_58 = 58;

    /**
     * 激活码未被提现且新建用户错误码
     */
    public static final short CODE_59 = 59;

    /**
     * 用户信息不存在错误码
     */
    public static final short CODE_60 = 60;

    /**
     * 玩家信息不存在错误码
     */
    public static final short CODE_61 = 61;

    public static final short CODE_62 = 62;

    public static final short CODE_63 = 63;

    /**
     * 绑定活动错误码
     */
    public static final short CODE_40 = 40;

    /**
     * 批量添加入口服务错误码
     */
    public static final short CODE_90 = 90;

    public static final short CODE_91 = 91;

    /**
     * 批处理去重错误码
     */
    public static final short CODE_92 = 92;

    /**
     * 日志上报没有记录错误码
     */
    public static final short CODE_1001 = 1001;

    /**
     * 日志上报文件不齐错误码
     */
    public static final short CODE_1002 = 1002;

    /**
     * 日志上报压缩出错
     */
    public static final short CODE_1003 = 1003;

    /**
     * 日志上报上传出错
     */
    public static final short CODE_1004 = 1004;

    /**
     * 玩家已被邀请错误码
     */
    public static final short CODE_41 = 41;

    /**
     * 添加邀请信息错误码
     */
    public static final short CODE_42 = 42;

    /**
     * 添加邀请成功信息错误码
     */
    public static final short CODE_43 = 43;

    /**
     * 需要兑换Ṁ
     */
    public static final short CODE_1005 = 1005;
    /**
     * 组的上限达到错误码
     */
    public static final short CODE_463 = 463;

    /**
     * 现金不足、找回不足错误码
     */
    public static final short CODE_464 = 464;

    /**
     * 余额不足、赠送的余额不足错误码
     */
    public static final short CODE_465 = 465;

    /**
     * 领取红点数错误码
     */
    public static final short CODE_466 = 466;

    /**
     * 申请失败或正在打印错误码
     */
    public static final short CODE_467 = 467;

    /**
     * 审核不通过或未通过错误码
     */
    public static final short CODE_468 = 468;

    /**
     * 未通过申请错误码
     */
    public static final short CODE_469 = 469;

    /**
     * 图文找回原密码错误码
     */
    public static final short CODE_112 = 112;

}

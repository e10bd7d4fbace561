package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * Both questionnaire and participant use the QuestionnaireInfo shape, so the participant record
 * carries the same fields.
 */
public class QuestionnaireBundle {

    public QuestionnaireInfo questionnaire;// 问卷信息
    public QuestionnaireInfo participant;

    /**
     * Only display and targetId are public; the other fields have no accessors here.
     */
    public static class QuestionnaireInfo {
        public  Boolean display;// 该条记录是否显示
        private Long id;// ID
        private Integer isAnonymous;// 是否匿名
        private String title;// 标题
        private String explain;// 说明
        private String expirationDate;// 有效日期
        private Integer score;//分值
        private Integer totalQuestionCount;// 总题数
        private Integer joinCount;// 参与人数
        private Integer correntCount;// 正确题数
        public  Long targetId;
        private Integer answerCount;// 答题人数
        private Long msgId;//关联消息ID
        private Boolean joinFlag;//加入标志
        private Integer fullScore;//问卷总分
        private List<Object> questions;//问题列表
        private String userId;//用户ID
        private Integer anonymous; //是否匿名
    }
}
